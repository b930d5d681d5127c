/*
 * Starts an external process on its own thread after a delay, unless cancelExe gets in first. run
 * waits on theSemaphore for the delay plus a margin, then, under the same lock, marks the point of
 * no return and reads the cancel flag. cancelExe sets that flag and notifies under the same lock,
 * so only one of them wins.
 */
package com.meldevo.util.thread;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Runs an executable after a delay, unless cancelled first.
 */
public class DelayedExeRunner extends Thread
{
  private final static int kSecondsToMilliSecondsConversion = 1000;

  /**  Extra time, in milliseconds, added to the delay before the executable runs. */

  private final static int kShareUPSSafetyMargin = 5000;

  private String[] theExecutable;
  private int theDelayTime = 0;
  private boolean theExitFlag = false;
  private boolean thePointOfNoReturn = false;
  private boolean theStartedRunningFlag = false;

  private Object theSemaphore = new Object();

  public DelayedExeRunner(String aExecutable, int aWaitForSeconds, String aMsgLevel)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    // Runtime.exec(String[]) uses the first element as the command and any others as its
    // arguments, so this string is not split on spaces.
    theExecutable = new String[] { aExecutable };
    theDelayTime = aWaitForSeconds;
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  }

  public DelayedExeRunner(String[] theExe, int aWaitForSeconds, String aMsgLevel)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    theExecutable = theExe;
    theDelayTime = aWaitForSeconds;
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  }

  public boolean isRunning()
  {
    return theStartedRunningFlag;
  }

  public boolean cancelExe()
  {
    boolean aResult = false;
    if (thePointOfNoReturn == false)
    {
      try
      {
        synchronized (theSemaphore)
        {
          theExitFlag = true;
          theSemaphore.notify();
          // Read again under the lock, since run may pass the point between the check above and
          // here.
          aResult = !thePointOfNoReturn;
        }

        if (M11Debug.Verbose)
        {
          M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
        }
      }
      catch (Exception e)
      {
        if (M11Debug.Development)
        {
          M11Debug.log("Exception while sleeping");
        }
      }
    }
    return aResult;
  }

  public void run()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    theStartedRunningFlag = true;
    try
    {
      try
      {
        synchronized (theSemaphore)
        {
          // A 10 second delay waits 10*1000+5000 = 15000 ms unless cancelExe's notify ends it
          // early; a cancel made before this wait begins does not shorten it, but it still stops
          // the exec below.
          theSemaphore.wait( (theDelayTime * kSecondsToMilliSecondsConversion) +
                            kShareUPSSafetyMargin);
          if (OEMDebug.OEM)
          {
            OEMDebug.log("Executing DelayedExeRunner Command: " + theExecutable);
          }
        }
      }
      catch (Exception e)
      {
        if (M11Debug.Development)
        {
          M11Debug.log("Exception while sleeping");
        }
      }
      Runtime aCurrentRuntime = Runtime.getRuntime();
      boolean aCancelledFlag;
      synchronized (theSemaphore)
      {
        // From here on cancelExe returns false; a cancel recorded before this step still prevents
        // the exec.
        thePointOfNoReturn = true;
        aCancelledFlag = theExitFlag;
      }
      if (aCancelledFlag == false)
      {
        if (M11Debug.Verbose)
        {
          M11Debug.log("Executing DelayedExeRunner Command: " + theExecutable);
        }
        // exec starts the process without waiting for it to finish; a failure is caught and logged
        // below.
        aCurrentRuntime.exec(theExecutable);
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
      if (OEMDebug.OEM == true)
      {
        OEMDebug.log(e);
      }
    }
    theStartedRunningFlag = false;
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  }
}
