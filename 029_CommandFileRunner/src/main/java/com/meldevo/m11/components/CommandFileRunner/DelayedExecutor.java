/*
 * Runs a list of command files on its own thread after an initial delay, either once or repeatedly
 * at a fixed interval, until execution is disabled. run sleeps for the delay, then calls
 * execute_command, which deletes the log file and launches each command file as a process, with
 * two ReadBufferThread readers for its output and error streams, both given the same log file
 * name. A synchronized flag, cleared through stayExecution, is checked before each pass, and an
 * interrupt during either sleep ends the thread.
 */
package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedExecutor extends java.lang.Thread {
	
	// Get an instance of the logger
	private static final Logger theLogger = LogManager.getLogger(DelayedExecutor.class);
	
	// Constants
	private final static int kSecondsToMilliSecondsConversion	= 1000;
	private final static String kComponentName					= "CommandFileRunner";
	private final static String kDefaultLogFile					= "cmdfile.log";

	// Datamembers
	private String theLogFile															= kDefaultLogFile;
	private boolean theExecutionIsEnabled									= true;					//flag to see when to stop
	private Vector theCommandList													= null;					//command files to execute
	private int theDelayTime															= 0;						//time in seconds to delay timer
	private Event theEvent;
	private int thePeriodicInterval												= 0;						//time in seconds, 0 = no periodic execution
	
	// Constructors
	public DelayedExecutor(Vector inCommandList, Event inEvent, int inDelayTime, int inPeriodicInterval) 
	{
		theCommandList = inCommandList;
		theEvent = inEvent;
		theDelayTime = inDelayTime;
		thePeriodicInterval = inPeriodicInterval;
	}
	
	// Additional Public Methods
	public void run()
	{
		try {
			theLogger.debug("About to wait before executing command file: " + theDelayTime + " seconds");
		  // Seconds become milliseconds, so a delay of 5 sleeps 5000 ms.
		  sleep(theDelayTime * kSecondsToMilliSecondsConversion);
  
		  if (thePeriodicInterval > 0) {
		  	int interval = thePeriodicInterval * kSecondsToMilliSecondsConversion; 
			  // The flag is read before each pass, so once disabled no further pass starts; an
			  // interrupt cuts the current sleep short.
			  while(isExecutionEnabled()) {
					execute_command();
				  sleep(interval);
	  		}
	  	}
		  else {
		  	// An interval of zero or less means a single pass, still skipped if execution was
		  	// disabled during the delay.
		  	if(isExecutionEnabled()) {
					execute_command();
		  	}
		  }
  	}
  	catch (InterruptedException ex) {}  	
	}
	
	/**
	 * Only clears the flag; a sleeping thread also needs interrupt, as cancelExecution in Executor
	 * does.
	 */
	public void stayExecution() { disableExecution(); }
	public ObjectId getTriggerId() { return theEvent.getObjectId(); } 
	
	// Additional Private Methods
	private synchronized void disableExecution() { theExecutionIsEnabled = false; }
	private synchronized boolean isExecutionEnabled() { return theExecutionIsEnabled; }
	
	private void execute_command() 
	{
		theLogger.debug("executing command file");
			
		Runtime rt = Runtime.getRuntime(); 
		Enumeration elements = theCommandList.elements();
		// Deleted before every pass, so the log only holds output from the latest pass.
		deleteLogFile(theLogFile);
		
		while(elements.hasMoreElements()) {
			CommandFile cmdFile = (CommandFile)elements.nextElement();
			 		
		    try {
		        String cmdPath = cmdFile.getPath();
				// The path is passed as a single argument, without tokenizing
				Process p = rt.exec(new String[] { cmdPath });
				
				BufferedInputStream outStream = new BufferedInputStream(
					p.getInputStream());
				BufferedInputStream errStream = new BufferedInputStream(
					p.getErrorStream());

				ReadBufferThread outThread = new ReadBufferThread(outStream,
					theLogFile);
				ReadBufferThread errThread = new ReadBufferThread(errStream,
					theLogFile);

				// The readers are not joined, so this returns without waiting for the processes to
				// finish.
				outThread.start();
				errThread.start();
			} catch (Exception e) {

				// One failing file is logged and the loop moves on to the next.
				theLogger.error("Exception executing command: " + e);
			}
		}
	}
	
	private synchronized void deleteLogFile(String inLogFile) 
	{
		File file = new File(inLogFile);
		if(file.exists()) file.delete();
	}
	
}
