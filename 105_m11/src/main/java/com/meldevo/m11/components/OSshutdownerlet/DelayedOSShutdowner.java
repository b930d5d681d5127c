package com.meldevo.m11.components.OSshutdownerlet;

import com.meldevo.m11.debug.DEBUG;

/*
 *
 * The dalayed OS Shutdowner thread executed the
 * os shutdown executable after a preset ammount
 * of time (safetyMargin or delayTime+safetyMargin)
 *
 * see OSshutdownerlet
 *
 */
public class DelayedOSShutdowner extends Thread
{

  /** Constructor.
   * @param executable the command and its arguments
   * @param theDelayTime delay in seconds before executing
   * @param debugId the id used when logging
   */
  public DelayedOSShutdowner(String[] executable, 
                             int theDelayTime, 
                             String debugId)
  {
    theExecutable = executable;
    this.theDelayTime = theDelayTime;
    theDebugId = debugId;
  }

  private final static int kSecondsToMilliSecondsConversion = 1000;
  private final static int kShareUPSSafetyMargin = 5000;

  private String[] theExecutable;

  /**
   * In case we wish to sleep now and execute later.
   * Note that this is in SECONDS
   */
  private int theDelayTime = 0;


  private String theDebugId;

  /**
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    try
    {
      //Sleep the proper amount of time to ensure that,
      //if we share a UPS, that the other m11 powerchuter has
      //detected the shutdown.
      sleep(theDelayTime*kSecondsToMilliSecondsConversion + kShareUPSSafetyMargin);
      DEBUG.Trace("$$$$$$$$$$$$$$ Shutdowner command");
      for (int i = 0 ; i < theExecutable.length ; i++)
        DEBUG.Trace(theExecutable[i]);

      DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");
      // Any failure, including an interrupt during the sleep, lands here and is only logged;
      // nothing is reported back to the caller.
      Runtime.getRuntime().exec(theExecutable);
    }
    catch (Exception e)
    {
      DEBUG.Log(theDebugId, "Could not execute shutdown script");
    }
  }


}
