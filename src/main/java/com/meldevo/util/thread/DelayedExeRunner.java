package com.meldevo.util.thread;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

//=======================================================================
//
// Class   : DelayedExeRunner
// Purpose : to run a command line command (exe) after a specified delay
//
//=======================================================================
public class DelayedExeRunner extends Thread
{
	
	//******************************************************************
	//  Constants
	//******************************************************************
	private static final int kSecondsToMilliSecondsConversion = 1000;
	// Extra time added to the delay before running, in milliseconds.
	private static final int kShareUPSSafetyMargin = 5000;

	//---------------------------------------------------------
	// DelayedExeRunner
	//
	// Construct runner with given executable and delay time.
	//---------------------------------------------------------
	public DelayedExeRunner(
		String anExecutable, int delayTime, String descriptor)
	{
	    if (M11Debug.Invocations)
	    {
	    	M11Debug.enter(this);
	    }

		theExecutable = new String[] { anExecutable };
		theDelayTime = delayTime;
		
	    if (M11Debug.Invocations)
	    {
	    	M11Debug.exit(this);
		}
	}

	//---------------------------------------------------------
	// DelayedExeRunner
	//
	// Constructor that takes in an array of Strings.
	//---------------------------------------------------------
	public DelayedExeRunner(
		String[] anExecutable, int delayTime, String descriptor)
	{
	    if (M11Debug.Invocations)
	    {
	    	M11Debug.enter(this);
	    }

		theExecutable = anExecutable;
		theDelayTime = delayTime;
		
	    if (M11Debug.Invocations)
	    {
	    	M11Debug.exit(this);
		}
	}

	public boolean isRunning()
	{
		return theStartedRunningFlag;
	}
	
	//---------------------------------------------------------
	// cancelExe
	//
	// Request cancel of Exe.
	//---------------------------------------------------------
	public boolean cancelExe()
	{
		// Return "success" code.
		boolean retValue = false;

		// This read is only a shortcut; the answer that counts is taken again under the lock.
		if (thePointOfNoReturn == false)
		{
			try
			{
				synchronized (theSemaphore)
				{
					theExitFlag = true;
					theSemaphore.notify();
					// Read under the same lock run uses to set thePointOfNoReturn, so true means
					// run will see theExitFlag and skip the exe, and false means the exe runs
					// anyway.
					retValue = !thePointOfNoReturn;
				}
	    		if (M11Debug.Verbose)
    			{
	    			M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
    			}
			}
			catch (Exception eatIt)
			{
				if (M11Debug.Development)
				{
					M11Debug.log("Exception while sleeping");
				}
			}			
		}
		return retValue;
	}

	//---------------------------------------------------------
	// Overridden Thread Run Method
	//---------------------------------------------------------
	public void run()
	{
	    if (M11Debug.Invocations)
	    {
	    	M11Debug.enter(this);
		}

		theStartedRunningFlag = true;
		
		// run command.
		try
		{
			try
			{
				// Sleep for the delay plus a safety margin, unless
				// cancelled first.
				synchronized (theSemaphore)
				{
					// The delay is in seconds; for example, 10 gives 10 * 1000 + 5000 = 15000 ms.
					// The notify from cancelExe ends the wait early. A cancel made before this
					// wait begins goes unheard, so the full delay still passes, but the exe is
					// then skipped. A delay large enough to overflow int can give a negative
					// timeout; wait then throws, the catch below swallows it, and the exe runs
					// without waiting.
					theSemaphore.wait((theDelayTime * kSecondsToMilliSecondsConversion) + kShareUPSSafetyMargin);
					
					if (OEMDebug.OEM)
					{
						OEMDebug.log("Executing DelayedExeRunner Command: " + theExecutable);
					}
				}
			}
			catch (Exception eatIt)
			{
				if (M11Debug.Development)
				{
					M11Debug.log("Exception while sleeping");
				}
			}
			// Run given executable.			
			Runtime runtime = Runtime.getRuntime();

			boolean cancelled;
			// Setting the point of no return and reading theExitFlag in one locked step means a
			// cancel lands wholly before this check or wholly after it.
			synchronized (theSemaphore)
			{
				thePointOfNoReturn = true;
				cancelled = theExitFlag;
			}
			
			if (!cancelled)
			{
	    		if (M11Debug.Verbose)
	    		{
	    			M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
	    		}
	
				runtime.exec(theExecutable);
			}
			else
			{
		    	if (M11Debug.Development)
		    	{
		    		M11Debug.log("Did not execute Exe.  Cancelled.");
		    	}
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Failed in DelayedExeRunner " + e);
			}
			
			if (OEMDebug.OEM)
			{
				OEMDebug.log(e);
			}
		}
		
		// Reached on both the run and the cancelled path, and also after a failed exec, because
		// that exception is caught above.
		theStartedRunningFlag = false;

	    if (M11Debug.Invocations)
	    {
	    	M11Debug.exit(this);
		}
	}

	//**************************************************************
	// Class data
	//**************************************************************

	// The exe to run after the delay.
    private String[] theExecutable;

	// The amount of time to delay before running the executable, in seconds.
	private int theDelayTime = 0;

	// The exit flag.
	private boolean theExitFlag = false;

	// Version of exit flag where once execution starts we give up to cancel.
	// If thePointOfNoReturn is true, we can't cancel - gotta finish.
	private boolean thePointOfNoReturn = false;

	// Set while the run method is executing.
	private boolean theStartedRunningFlag = false;
	
	// We use this to wait for the exit signal
	private Object theSemaphore = new Object();
}
