/*
 * Runs a background thread that appends a timestamped line with the active thread count and heap
 * figures to a log file every five minutes until it is interrupted. Before each write, a log
 * larger than 5000 KB is renamed to a single backup, replacing any earlier backup, so a new log
 * starts. Logging is synchronized and opens and closes the file for each message.
 */
package com.meldevo.m11.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class WatchDogThread extends Thread
{
	private String theLogFileName = "proclog.txt";
	private final String kBackupFileExtension = ".bak";
	private final String kThreadName = "Watchdog Thread";
	private final int kMaxLogSize = 5000;
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private long theSleepTime = 1000 * 60 * 5;
	
	public WatchDogThread()
	{
		setName(kThreadName);
	}
	public WatchDogThread(String theName)
	{
		setName(theName);
	}
	
	public void run()
	{
		log("start");
		while(true)
		{
			try 
			{
				log(Thread.activeCount() + ", " + getMemoryInfo());
				this.sleep(theSleepTime);
			} 
			catch (InterruptedException e) 
			{
				log("interrupted");
				break;
			}
		}
		log("stop");
	}
	
	private String getMemoryInfo()
	{
		DecimalFormat mb = new DecimalFormat("####");
		DecimalFormat percent = new DecimalFormat("##.#");

		// All figures are kilobytes, bytes divided by 1024.
		long freeMemory = Runtime.getRuntime().freeMemory() / 1024;
		long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
		long maxMemory = Runtime.getRuntime().maxMemory() / 1024;
		long usedMemory = totalMemory - freeMemory;
		// Example: 40000 used of 80000 total gives 50.0 percent.
		double percentUsed = (double)(usedMemory * 100) / (double)totalMemory;
		return mb.format(totalMemory) + " " + mb.format(usedMemory) + " (" + percent.format(percentUsed) + ") " + mb.format(maxMemory);
	}
	
	private synchronized void log(String message)
	{
		String theDate = new GregorianCalendar().getTime().toString();

		theDate = "[" + theDate + "] - ";

		try
		{
			backupLogFile();
			FileOutputStream out = new FileOutputStream(theLogFileName, true);
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write(theDate + message + "\n");
			writer.close();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void backupLogFile()
	{
		File theLogFile = new File(theLogFileName);

		// The threshold is 5000 * 1024 = 5120000 bytes.
		if (theLogFile.exists() && theLogFile.length() > kMaxLogSize * 1024)
		{
			File theBackupFile = new File(theLogFileName + kBackupFileExtension);

			// Deleting the old backup first keeps only one backup generation.
			if (theBackupFile.exists())
				theBackupFile.delete();
			
			theLogFile.renameTo(theBackupFile);
		}
	}
}
