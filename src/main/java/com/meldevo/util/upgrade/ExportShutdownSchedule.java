/*
 * Command-line tool that reads the serialized m11.cfg map, writes its stored shutdown schedule as
 * a fixed-width text table to old_shutdown_schedule.txt in the same directory, and then deletes
 * that schedule from the config. main builds both paths from the optional first argument, and
 * processExport then runs its steps in order: an existence check, a format upgrade through
 * verifyAndUpdateConfigFile, loading through HashPermanentStorage, reading the OS delays and
 * default outlets, writing the table, and finally removeKey. The delays and outlets read here feed
 * each row built by getEntryString.
 */
package com.meldevo.util.upgrade;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.util.CompabilityObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ExportShutdownSchedule
 *
 * This class allows to export the shutdown schedule from the M11.cfg file to a readable file.
 */

public class ExportShutdownSchedule {

	private static final ComponentID kComponentID				 = new ComponentID("ShutdownBehavior");
	private static final ComponentID kCompIDOSShutdownerlet		 = new ComponentID("OSShutdownerlet");
	private static final ComponentID kCompIDMicroLinkPowerSource = new ComponentID("MicroLinkPowerSource");
	private static final String 	 kScheduleShutdownEntry  	 = "ScheduleShutdown";
	private static final String 	 kTotalExecutionTime 		 = "TotalExecutionTime";
	private static final String 	 kExecutionDelay 			 = "ExecutionDelay";
	private static final String 	 kTargetOutlets				 = "TargetOutlets";
	/**
	 * Raw map key that removeKey deletes from the deserialized config once the export file has
	 * been written.
	 */
	private static final String  	 kScheduleShutdownKey  		 = "ShutdownBehavior.ScheduleShutdown";
	private static final String 	 kM11cfg 					 = "m11.cfg";
	private static final String		 kOldSchedule				 = "old_shutdown_schedule.txt";
	
	private IPermanentStorage thePermanentStorage;
	private ScheduleShutdown  theScheduleShutdown;
	
	private Integer 			theTotalTimeToExecute;
	private Integer				theExecutionDelay;
	private ArrayList<Integer> 	theTargetOutlets;
	private String				theConfigFile;
	private String				theExportFile;
	
	
	ExportShutdownSchedule(String[] aArguments){
		// Defaults kept if the storage reads fail. Both values are in seconds, since
		// getEntryString divides them by 60 to add whole minutes: 180 and 60 add 3 + 1 = 4
		// minutes.
		theTotalTimeToExecute = 180;
		theExecutionDelay	  = 60;
		
		theScheduleShutdown = new ScheduleShutdown();
		
		String configFile = null;
		
		if(aArguments.length >= 1){
			
			configFile = aArguments[0];
			
			// Accepts either a directory or a path ending in m11.cfg. "conf/m11.cfg" is cut to
			// "conf/", and "conf" gets a separator appended, so both give "conf/m11.cfg". An
			// argument of just "m11.cfg" leaves an empty prefix, so both files stay relative to
			// the working directory.
			if(configFile.endsWith(kM11cfg))
				configFile = configFile.substring(0,configFile.lastIndexOf(kM11cfg));
			
			if(configFile.length()>0 && !configFile.endsWith(File.separator))
				configFile += File.separator;
				
			theConfigFile = configFile + kM11cfg;
			theExportFile = configFile + kOldSchedule;
		}
		else{
			
			theConfigFile = kM11cfg;
			theExportFile = kOldSchedule;
		}
		
		System.out.println("theConfigFile " + theConfigFile + ", theExportFile " + theExportFile);
	}
	
	private void processExport() 
	{
		try
		{	
			File theCfg = new File(theConfigFile);
			
			if(!theCfg.exists()){
				System.out.println("File " + theCfg + " does not exist, install agent to provide this file");
				return;
			}
			
			// Must run before HashPermanentStorage opens the file, so that old-format class data
			// has already been rewritten in the current format.
			verifyAndUpdateConfigFile(theConfigFile);
			
			try
			{
				thePermanentStorage = new HashPermanentStorage(theConfigFile);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return;
			}
	
			try
			{
				// Each read has its own try, so a missing value keeps its default;
				// theTargetOutlets stays null, and getEntryString then falls back to "[All]".
				theTotalTimeToExecute = (Integer)thePermanentStorage.readData(kCompIDOSShutdownerlet, kTotalExecutionTime);
			}
			catch (Exception ex)
			{
				System.out.println("Failed to read OSShutdownerlet." + kTotalExecutionTime + "TotalTimeSchedule");
			}
			
			try
			{
				theExecutionDelay = (Integer)thePermanentStorage.readData(kCompIDOSShutdownerlet, kExecutionDelay);
			}
			catch (Exception ex)
			{
				System.out.println("Failed to read OSShutdownerlet." + kExecutionDelay);
			}
			
			try
			{
				theTargetOutlets = (ArrayList<Integer>) thePermanentStorage.readData(kCompIDMicroLinkPowerSource, kTargetOutlets);
			}
			catch (Exception ex)
			{
				System.out.println("Failed to read MicroLinkPowerSource." + kTargetOutlets);
			}
				
			System.out.println("OS Delays: " + theTotalTimeToExecute.toString() + ", " + theExecutionDelay.toString());
			
			// Any failure in this block, such as no schedule entry or an error writing the export
			// file, is reported as "There is no shutdown schedule". In that case removeKey is
			// never reached, so the config keeps its schedule.
			try
			{
				//get the old schedule
				theScheduleShutdown = (ScheduleShutdown)thePermanentStorage.readData(kComponentID, kScheduleShutdownEntry);
				System.out.println("Schedule: " + theScheduleShutdown.toString());
				String aLineSeparator = System.getProperty("line.separator");
				FileOutputStream fos= new FileOutputStream(theExportFile, false);
				OutputStreamWriter fout = new OutputStreamWriter(fos);
				// Column widths 14, 20, 10, 20 and 20 match the padding that getEntryString uses
				// for each row.
				String widget = changeLen("Periodicity", 14) + "\t" + changeLen("Start Date",20) + "\t" + changeLen("Duration", 10) + "\t" + changeLen("Name", 20)+ "\t" + changeLen("Target Outlet Groups", 20);
				fout.write(widget + aLineSeparator);
				String line = "----------------------------------------------------------------------------------------";
				fout.write(line + aLineSeparator);
				
				for(Iterator i = theScheduleShutdown.iterator(); i.hasNext(); ) 
				{
					ScheduleShutdown.ScheduleEntry aEntry = (ScheduleShutdown.ScheduleEntry) i.next();
					String entry = getEntryString(aEntry);
					fout.write(entry + aLineSeparator);
					System.out.println(entry);
				}
				fout.close();
				fos.close();
				System.out.println("Schedule shutdown written to "+theExportFile);
				//remove this schedule so that the engine does not think we scheduled a shutdown
				removeKey(theConfigFile, kScheduleShutdownKey);
			}
			catch (Exception ex)
			{
				theScheduleShutdown = null;
				System.out.println("There is no shutdown schedule");
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private String getEntryString(ScheduleShutdown.ScheduleEntry aEntry)
	{
		String result = "";
		// Periodicity codes: 0 is Daily, 1 is Weekly and 2 is Once; any other value prints as
		// Unknown.
		switch(aEntry.getPeriodicity()){
		case 0:
			result += changeLen("Daily", 14)+"\t";
			break;
		case 2:
			result += changeLen("Once", 14)+"\t";
			break;
		case 1:
			result += changeLen("Weekly", 14)+"\t";
			break;
		default:
			result+=changeLen("Unknown", 14)+"\t";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		result+=changeLen(sdf.format(aEntry.getStartDate()), 20)+"\t";
		// Minutes shown add the entry length to the two OS delays, using integer division. With
		// length 30, delay 60 and total 180, the result is 30 + 1 + 3 = 34; a 90-second delay adds
		// only 1.
		long duration = aEntry.getLengthMinutes() +  (theExecutionDelay/60) + (theTotalTimeToExecute/60);
		result+=changeLen(Long.toString(duration), 10)+"\t";
		if(aEntry.getName()!=null && aEntry.getName().length()>0){
			result+=changeLen(aEntry.getName(), 20)+"\t";
		}else{
			result+=changeLen("None", 20)+"\t";
		}
		// Outlet column falls back in order: the entry's own groups, then the MicroLinkPowerSource
		// default, then "[All]".
		if(aEntry.getTargetedOutletGroups()!=null){
			result+=changeLen(aEntry.getTargetedOutletGroups().toString(), 20);
		}else{
			if(theTargetOutlets!=null)
				result+=changeLen(theTargetOutlets.toString(), 20);
			else
				result+=changeLen("[All]", 20);
		}
		return result;
	}
	
	/**
	 * Deserializes the whole map with a plain ObjectInputStream, drops the key and reserializes
	 * the whole map over the file. The file is rewritten even when the key is absent, but a null
	 * or empty map returns without writing.
	 */
	private void removeKey(String aCfg, String aKeyName) 
	{
		try
		{	
			File theCfg = new File(aCfg);
			
			if(!theCfg.exists()){
				System.out.println("File " + theCfg + " does not exist, install agent to provide this file");
				return;
			}
			
			ObjectInputStream serin = new ObjectInputStream(new FileInputStream(theCfg));
			Map map = (Map)serin.readObject();
			if(map==null || map.isEmpty()){
				System.out.println("Can not read "+theCfg);
				return;
			}
			//remove key
			if(map.containsKey(aKeyName))
			{
				map.remove(aKeyName);
				System.out.println("Remioved "+aKeyName);
			}
			//write back file
			
			FileOutputStream fos= new FileOutputStream(aCfg, false);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			
			out.writeObject(map);
			out.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints each config map entry as "key: value", with the same existence and empty-map checks
	 * as removeKey.
	 */
	private void displayConfigFile(){
		try
		{	
			File theCfg = new File(theConfigFile);
			
			if(!theCfg.exists()){
				System.out.println("File " + theCfg + " does not exist, install agent to provide this file");
				return;
			}
			ObjectInputStream serin = new ObjectInputStream(new FileInputStream(theCfg));
			Map map = (Map)serin.readObject();
			
			if(map==null || map.isEmpty()){
				System.out.println("Can not read "+theCfg);
				return;
			}
			
			Set keys = map.keySet();
			Object key = null;
			for(Iterator i = keys.iterator(); i.hasNext();){
				key = i.next();
				System.out.println(key+": "+map.get(key));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Probes the file with a plain ObjectInputStream, where an InvalidClassException marks the old
	 * format. In that case the file is read through CompabilityObjectInputStream and written back
	 * over itself with the current classes. Any other read failure returns and leaves the file
	 * unchanged.
	 */
	private void verifyAndUpdateConfigFile(String aConfigFileName)
	{
		boolean oldFileFormat = false;
		try {
			ObjectInputStream serin = new ObjectInputStream( new FileInputStream( aConfigFileName));
			@SuppressWarnings("unused")
      Object deserObj = serin.readObject();
		} catch (InvalidClassException e) {
			oldFileFormat = true;
			System.out.println("Old m11.cfg file, starting upgrade. Exception: " + e);
		} catch (Exception e) {
			System.out.println("Can not read M11.cfg file: "+e);
			return;
		}
		
		if(oldFileFormat)
		{
			try
			{
				ObjectInputStream serin = new CompabilityObjectInputStream( new FileInputStream( aConfigFileName));
				
				Object obj = serin.readObject();
				
				serin.close();
				
				ObjectOutputStream serout = new ObjectOutputStream(new FileOutputStream(aConfigFileName));
				serout.writeObject(obj);
				serout.close();
				
			}
			catch (Exception e) 
			{
				System.out.println("Can not update M11.cfg to new format"+e);
			}
		}
	}
	
	/**
	 * Pads on the right with spaces and never truncates, so "Once" at 14 gets 10 spaces, while a
	 * value longer than aLen shifts the later columns.
	 */
	private String changeLen(String aStr, int aLen)
	{
		String result = aStr;
		while(result.length()<aLen)result+=" ";
		return result;
	}	
	
	public static void main(String[] args)
	{
		ExportShutdownSchedule inst = new ExportShutdownSchedule(args);
		inst.processExport();
		return ;
	}
}
