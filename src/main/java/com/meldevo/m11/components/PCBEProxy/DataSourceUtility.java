/*
 * Reads three settings from an IDataSource and turns them into plain Java values. Each read is
 * wrapped so that any exception is logged and replaced by a fallback: false for extended sleep,
 * null for the current directory and 3 for the execution delay. parseRequest separately reverses a
 * per-character arithmetic transform on a client request line and splits the result on whitespace
 * into the caller's vector. All methods are static and share no state.
 */
package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.powersource.control.ExtendedSleep;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataSourceUtility
{
    /**
     * Fallback that getExecutionDelay returns only when reading or scanning the delay list throws.
     */
    static final int kBestGuessExecutionDelay = 3; 

	public static boolean isExtendedSleepSupported(IDataSource theDataSource)
	{
		boolean		status = false;
		String		xSleepStatus;
		ObjectId    theOid = ExtendedSleep.kOid;
		
		try
		{
			// The value must be a String holding an integer; a non-numeric string makes the
			// Integer constructor throw, and status stays false.
			xSleepStatus = (String)theDataSource.get(theOid).getValue();

			// Only the exact value 1 counts as supported, so "1" gives true while "0" or "2" give
			// false.
			if (new Integer(xSleepStatus).intValue() == 1)
			{
				status = true;
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Critical) M11Debug.log(e);
			if (OEMDebug.OEM) OEMDebug.log(e);
		}
		
		return status;
	}

	public static String getCurrentDirectory(IDataSource theDataSource)
	{
		// Stays null if the get or the cast to String fails.
		String		currentDirectory = null;
		ObjectId    theOid = CurrentDirectory.kOid;
		
		try
		{
			currentDirectory = (String)theDataSource.get(theOid).getValue();
		}
		catch (Exception e)
		{
			if (M11Debug.Critical) M11Debug.log(e);
			if (OEMDebug.OEM) OEMDebug.log(e);
		}
		
		return currentDirectory;
	}
	
	public static Integer getExecutionDelay(IDataSource theDataSource)
	{ 
	    // Stays null when the vector holds no binding for OSshutdown.kOid; the fallback of 3
	    // applies only when an exception is thrown.
	    Integer delay = null;
	    ObjectId theOid = DelayBeforeExecuting.kOid;
	    
	    try
	    {
	        Vector v = (Vector)theDataSource.get(theOid).getValue();
	        Enumeration e = v.elements();
	        VariableBinding vb;
	        
	        // Scans every binding without stopping, so when several carry OSshutdown.kOid the last
	        // one wins.
	        while (e.hasMoreElements())
	        {
	            vb = (VariableBinding)e.nextElement();
	            
	            if (vb.getObjectId().equals(OSshutdown.kOid))
	            {
	                delay = (Integer)vb.getValue();
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        // Any failure, such as a missing value, a non-Vector value or a non-Integer binding,
	        // replaces whatever was found with the fallback.
	        delay = new Integer(kBestGuessExecutionDelay);

	        if (M11Debug.Critical) M11Debug.log(e);
	        if (OEMDebug.OEM) OEMDebug.log(e);
	    }
	    
		return delay;
	}
	
	
	/**
	 * Appends tokens to theArguments without clearing it and returns how many were added;
	 * JobDispatcher treats the first token as the task type.
	 */
	public static int parseRequest(String aRequest, Vector theArguments)
	{
		int			numberOfTokens;
		char[]		theChars;
		String		theToken;
		
		if ((aRequest == null) && OEMDebug.OEM)
		{
			OEMDebug.log("NULL request");
		}
		
		theChars = aRequest.toCharArray();

		for (int i = 0; i < theChars.length; i++)
		{
			// Newline and NUL pass through unchanged, and every other char c becomes (c - 2) / 2
			// with integer division, so 132 and 133 both become 65.
			if ((theChars[i] != '\n') && (theChars[i] != '\0'))
			{
				theChars[i] = (char)((int)(theChars[i] - 2) / 2);
			}
		}
		
		if (OEMDebug.OEM)
		{
			OEMDebug.log("Decrypted client request: " + (new String(theChars)) + " (DataSourceUtility)");
		}
		
		// StringTokenizer's default delimiters are space, tab, newline, carriage return and form
		// feed, and runs of them produce no empty tokens.
		StringTokenizer st = new StringTokenizer(new String (theChars));
		numberOfTokens = 0;
		theToken = null;
		
		while (st.hasMoreTokens())
		{
			theToken = st.nextToken();
			numberOfTokens++;
			
			if (OEMDebug.OEM)
			{
				OEMDebug.log("Token " + numberOfTokens + ": " + theToken + " (DataSourceUtility)");
			}
			
			theArguments.add(theToken);			
		}
    
		return numberOfTokens;
	}
}
