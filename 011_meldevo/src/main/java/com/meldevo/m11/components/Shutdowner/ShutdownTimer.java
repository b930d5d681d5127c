/*
 * Runs as a separate thread that waits a given number of seconds, then calls shutdown_now on the
 * sequencer unless cancel_shutdown was called first; isComplete reports that the wait has ended.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownTimer extends Thread
{
	/**
	 * Seconds are converted into milliseconds because java timers cannot
	 * set their timing in terms of seconds.
	 */
	private static final int kSecondsToMilliSecondsConversion = 1000;
	
	private ObjectId theTriggerId = null;
	private ShutdownSequencer theShutdowner = null;
	private boolean theShutdownIsEnabled = true;
	private boolean theCompletedFlag = false;
	private int theDelayTime = 0;
	
	public ShutdownTimer(ObjectId aTriggerId, ShutdownSequencer aShutdowner, int aDelaySeconds)
	{
		theTriggerId = aTriggerId;
		theShutdowner = aShutdowner;
		theDelayTime = aDelaySeconds;
	}
	
	public void run()
	{
		try
		{
			// Cancelling does not wake this sleep: a 5-second delay still sleeps 5000 ms before
			// the flag is checked.
			sleep (theDelayTime * kSecondsToMilliSecondsConversion);
			if(isShutdownEnabled())
			{
				theShutdowner.shutdown_now();
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the wait without shutting down, and the finally block still marks
			// the timer complete.
			return;
		}
		finally
		{
			theCompletedFlag = true;
		}
	}
	
	public void cancel_shutdown()
	{
		disableShutdown();
	}
	
	public ObjectId getTriggerId()
	{
		return theTriggerId;
	}
	
	public boolean isComplete()
	{
		return theCompletedFlag;
	}
	
	/**
	 * Synchronized with disableShutdown so run sees a cancel made from another thread.
	 */
	public synchronized boolean isShutdownEnabled()
	{
		return theShutdownIsEnabled;
	}
	
	private synchronized void disableShutdown()
	{
		theShutdownIsEnabled = false;
	}
}
