package com.meldevo.util.thread;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * DelayedExeRunner runs an executable after a delay.
 * The thread can be cancelled any time before it actually exec's the process.
 *
 */
public class DelayedExeRunner extends Thread
{
    private String[] theExecutable;
    private int theDelayTime = 0;
    private boolean theExitFlag = false;
    private boolean thePointOfNoReturn = false;
    private boolean theStartedRunningFlag = false;
    private Object theSemaphore = new Object();
    
    private static final int kShareUPSSafetyMargin = 5000; // 5 seconds.
    private static final int kSecondsToMilliSecondsConversion = 1000;
    
    /**
     * Constructor
     * @param exe is the executable to run, must not be null.
     * @param delaySeconds is the seconds to wait before running the exe.
     * @param theApplicationName is not used.
     * 
     */
    public DelayedExeRunner(String exe, int delaySeconds, String theApplicationName)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        // Wraps the single string as a one-element command array, so it is run as the program name
        // with no arguments.
        theExecutable = new String[] { exe };
        theDelayTime = delaySeconds;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
         
    /**
     * Constructor
     * @param exe is the executable to run, must not be null.
     * @param delaySeconds is the seconds to wait before running the exe.
     * @param theProductName is not used.
     * 
     */
    public DelayedExeRunner(String[] exe, int delaySeconds, String theProductName)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        theExecutable = exe;
        theDelayTime = delaySeconds;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    
    /**
     * Answers the question is the thread running
     * @return true if running.
     * 
     */
    public boolean isRunning()
    {
        return theStartedRunningFlag;
    }

    /**
     * Cancel the exe if it has not yet started.
     * @return true if it was canceled.
     * 
     * 
     */
    public boolean cancelExe()
    {
        boolean result = false;
        if (!thePointOfNoReturn)
        {
            try
            {
                synchronized(theSemaphore)
                {
                    theExitFlag = true;
                    // Wakes run() early if it is already waiting; if run() has not yet reached
                    // wait(), the notify is lost, and the full delay is waited out before the exit
                    // flag is read.
                    theSemaphore.notify();
                    result = !thePointOfNoReturn;
                }
                if (M11Debug.Verbose) M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
            }
            catch (Exception e)
            {
                if (M11Debug.Development) M11Debug.log("Exception while sleeping");
            }
            
        }
        return result;
    }
    
    /**
     * @see java.lang.Runnable#run()
     * 
     * 
     */
    @Override
    public void run()
    {
        if (M11Debug.Invocations) M11Debug.enter(this);
        theStartedRunningFlag = true;
        try
        {
            // Cancel exe could be called right before the point of no return
            try
            {   // while in the waiting state.
                synchronized(theSemaphore)
                {
                    // The wait is the delay in seconds converted to milliseconds plus a fixed five
                    // second margin, so a delay of 10 waits up to 15000 ms. A wait of 0 means wait
                    // forever, which cannot occur here unless the sum is zero; a negative sum
                    // throws and skips straight to the exec.
                    theSemaphore.wait((theDelayTime * kSecondsToMilliSecondsConversion)+kShareUPSSafetyMargin);
                    if (OEMDebug.OEM) OEMDebug.log("Executing DelayedExeRunner Command: " + theExecutable);
                }
            }
            catch (Exception e)
            {
                if (M11Debug.Development) M11Debug.log("Exception while sleeping");
            }
            Runtime r = Runtime.getRuntime();
            // Set under the monitor cancelExe uses, so a cancel either comes before and is
            // honoured, or after and returns false.
            boolean cancelled;
            synchronized(theSemaphore)
            {
                thePointOfNoReturn = true;
                cancelled = theExitFlag;
            }
            // A notify from cancelExe ends the wait early with theExitFlag set, so the process is
            // not started; a timeout leaves it false.
            if (!cancelled)
            {
                if (M11Debug.Verbose) M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
                // A failure to start the process is only logged by the outer catch;
                // theStartedRunningFlag is still cleared afterwards.
                r.exec(theExecutable);
            }
            else
            {
                if (M11Debug.Development) M11Debug.log("Did not execute Exe.  Cancelled.");
            }
        }
        catch (Exception ex)
        {
            if (M11Debug.Critical)
                M11Debug.log("Failed in DelayedExeRunner " + ex);
            if (OEMDebug.OEM)
                OEMDebug.log(ex);
        }
        theStartedRunningFlag = false;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
}
