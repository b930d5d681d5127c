package com.meldevo.m11.components.OSshutdownerlet;

import com.meldevo.m11.debug.DEBUG;

/*-------------------------------------------------------------------
 *
 *  PROJ - M11
 *
 *  FILENAME: DELAYEDOSSHUTDOWNER.JAVA
 *

 * The DelayedOSShutdowner constructor is passed the command to run
 * (theExecutable), a delay time (in seconds instead of ms) and a
 * debug id. When the thread runs, it sleeps for the delay time plus
 * a safety margin and then executes the command in a new external
 * process.
 *
 *------------------------------------------------------------------
 */

public class DelayedOSShutdowner extends Thread
{
    private static final int kSecondsToMilliSecondsConversion = 1000;
    private static final int kShareUPSSafetyMargin = 5000;
    //-----------------------------------------------------
    // Constructor to save the shutdown command and delay time
    //-----------------------------------------------------
    public DelayedOSShutdowner ( String theExecutable, int theDelayTime, String debugId )
    {
        this.theExecutable = theExecutable;
        this.theDelayTime = theDelayTime;
        this.theDebugId = debugId;

    }
    // Wait for the delay, then run the shutdown command
    @Override
	public void run()
    {
        try
        {
            // Sleep time is theDelayTime seconds times 1000 plus 5000 ms, so a delay of 30 gives
            // 35000 ms. The product is int arithmetic and a negative total makes sleep throw,
            // which lands in the catch below and the command never runs.
            sleep(theDelayTime * kSecondsToMilliSecondsConversion + kShareUPSSafetyMargin); //allow 5 sec to share UPS time
            DEBUG.Trace("$$$$$$$$$$$$$$ Shutdowner command");
            DEBUG.Trace(theExecutable);
            DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");

            // The string is split on whitespace by exec, so arguments cannot contain spaces. The
            // process is started and not waited on.
            Runtime.getRuntime().exec(theExecutable);
           
        }
        catch (Exception e)
        {
            // Interruption during the sleep also ends here, skipping the command.
            DEBUG.Log(theDebugId, "Could not execute shutdown script");
        }

    }

    private String  theExecutable;
	private String theDebugId;
    private int    theDelayTime = 0; //seconds
}
