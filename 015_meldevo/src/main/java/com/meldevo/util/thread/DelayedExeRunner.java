package com.meldevo.util.thread;

import com.meldevo.m11.debug.M11Debug;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 
 * Used to initiate a OS shutdown after a configurable delay time. 
 * If the shutdown process is cancelled then the task is canceled. 
 * 
 */

public class DelayedExeRunner extends Thread
{
	private static final Logger theLogger = Logger.getLogger(DelayedExeRunner.class);
	
    private String[] theExecutable;
    private int theDelayTime = 0;
    private boolean theExitFlag = false;
    private boolean thePointOfNoReturn = false;
    private boolean theStartedRunningFlag = false;

    /**
     * Monitor used both for the timed delay in run() and for the wakeup sent by cancelExe().
     */
    private Object theSemaphore = new Object() ;

    private static final int kSecondsToMilliSecondsConversion = 1000 ;
    
    /**
     * Extra milliseconds added to the configured delay before the command runs.
     */
    private static final int kShareUPSSafetyMargin 			= 5000 ;
    
    public DelayedExeRunner(String aCommand, int aDelayTime, String aTempfile)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if(theLogger.isDebugEnabled()) theLogger.debug(String.format("DelayedExeRunner(%s,%d,%s) - called.", aCommand, aDelayTime, aTempfile));

        theExecutable = new String[] { aCommand };
        theDelayTime = aDelayTime;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

   public DelayedExeRunner(String[] aCommand, int aDelayTime)
   {
    if (M11Debug.Invocations) M11Debug.enter(this);
	   
    if(theLogger.isDebugEnabled()) {
	    StringBuilder s = new StringBuilder();
	    for (String t : aCommand) {
	    	s.append(t).append(", ");
	    }
        theLogger.debug(String.format("DelayedExeRunner(%s,%d,) - called.", 
        		s, aDelayTime));
    }

        theExecutable = aCommand;
        theDelayTime = aDelayTime;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }


    /*
     * To check and see if the runner thread has started and not yet finished
     */
    public boolean isRunning()
    {
        // True only between the start and end of run(); false before start and after the command
        // has been run or skipped.
        return theStartedRunningFlag ;
    }

    /**
     * @return true if the command was cancelled before it was executed
     */
    public boolean cancelExe()
    {
        // Returns true only if the point of no return had not been reached, checked under the same
        // monitor that run() uses to set it.
        boolean result = false;

        // If the command has not been executed yet, cancel it by waking up the waiting thread.
        if ( !thePointOfNoReturn )
        {
            try
            {

                synchronized (theSemaphore)
                {
                    // The flag is set under the same monitor as the wait, so run() sees it once
                    // woken.
                    theExitFlag = true;
                    theSemaphore.notify();
                    result = !thePointOfNoReturn;
                }
                if(theLogger.isDebugEnabled()) theLogger.debug("Executing DelayedExeRunner Command: " + theExecutable);

            }
            catch ( Exception e )
            {
            	if(theLogger.isDebugEnabled()) theLogger.debug("Exception while sleeping");
            }
        }
        return (result);
    }


    public void run()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);

        theStartedRunningFlag = true ;

        try
        {

            try
            {

                // since the theDelayTime is in seconds, we convert to milliseconds
                // and pad the delay time with safety.
                synchronized(theSemaphore)
                {
                	if(theLogger.isDebugEnabled()) theLogger.debug(String.format("DelayedExeRunner - waiting %d secs before calling the shutdown executable",
                				theDelayTime * kSecondsToMilliSecondsConversion + kShareUPSSafetyMargin));
                	// The delay is in seconds: 60 seconds waits 60 * 1000 + 5000 = 65000 ms. A
                	// notify from cancelExe() ends the wait early; a timeout falls through to run
                	// the command.
                	theSemaphore.wait( theDelayTime * kSecondsToMilliSecondsConversion + kShareUPSSafetyMargin ) ;
                }

            }
            catch(Exception e)
            {
                // just drop and go on
            	if(theLogger.isDebugEnabled()) theLogger.debug("Exception while sleeping");
            }

            // now see if we execute the command
            Runtime theRun = Runtime.getRuntime();

            // from here on the command can no longer be cancelled
            boolean cancelled;
            synchronized (theSemaphore)
            {
                thePointOfNoReturn = true ;
                cancelled = theExitFlag;
            }
            // Reached both on timeout and on cancel, so the flag decides whether the command runs.
            if (!cancelled)
            {
            	if(theLogger.isDebugEnabled() && theExecutable.length > 0) theLogger.debug("Executing DelayedExeRunner Command: " + theExecutable[0]);
            	// theExecutable[0] is read unguarded here, so an empty command array throws and is
            	// caught by the outer handler.
            	theLogger.warn("Executing DelayedExeRunner Command: " + theExecutable[0]);
            	// Only the first element is checked as a file path; the rest are passed as
            	// arguments to exec.
            	if (new File(theExecutable[0]).exists()) {
            		theRun.exec( theExecutable );
            	} else {
            		theLogger.error("Shutdown Executable does not exist.");
            	}
            }
            else
            {
            	if(theLogger.isDebugEnabled()) 
            		theLogger.debug("Did not execute Exe.  Cancelled.");
            }


        }
        catch (Exception e)
        {
        	theLogger.error("Failed in DelayedExeRunner " + e);
        }

        // Reset even after a failure, because the outer catch swallows the exception.
        theStartedRunningFlag = false ;

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

}
