package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;

/**
 * This class is used to take data samples at a specific rate.
 */
public class SampleTimer extends Thread
{
  private int theRate;
  private IDataSource theDataSource;
  private boolean theContinueLogger = true;
  /**
   * Starts paused until the constructor reads the enable flag.
   */
  private boolean thePauseLoggingFlag = true;
  private boolean theResettingFlag = false;

  private Locker theLock = new Locker();

  private static final String kClassName = "Sample Timer";
  /**
   * This class is used to allow the thread running a function to be blocked until
   * it is notified
   */
  class Locker
  {
    // A release that comes before the block is kept, so the blocked side does not wait for a
    // notify that has already been sent.
    private boolean theReleasedFlag = false;

    public synchronized void block()
    {
      try
      {
	while (!theReleasedFlag) wait();
	theReleasedFlag = false;
      }
      catch (Exception e)
      {
      }
    }

    public synchronized void release()
    {
      try
      {
	theReleasedFlag = true;
	notifyAll();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Constructor
   *
   * @param	aRate		the time in milliseconds between samples
   */
  public SampleTimer(IDataSource aDataSource, int aRate, Boolean enableLogging)
  {
    theDataSource = aDataSource;
    theRate = aRate;
    thePauseLoggingFlag = !enableLogging.booleanValue();
    // As a daemon, this timer does not keep the JVM alive.
    setDaemon(true);
  }

  public void start()
  {
    super.start();
    // The caller blocks until run has taken the monitor and released the lock, so notifications
    // sent after start are not lost.
    theLock.block();
  }

  /**
   * This method waits until either a sample rate time has passed OR the thread is unblocked.
   * If the thread is unblocked, the reset flag is checked and if it is set, the thread is gonna
   * wait 20 seconds before making a sample
   */
  public synchronized void run()
  {
    // Waking start only after entering the synchronized run means every later notifyAll happens
    // while this thread waits.
    theLock.release();

    while (theContinueLogger)
    {
      if (!thePauseLoggingFlag)
      {
	logSample();
	try
	{
	  // Any notify (pause, resume, rate change, reset) ends this wait early and starts a new
	  // cycle.
	  wait(theRate);
	  if (theResettingFlag)
	  {
	    theResettingFlag = false;
	    //wait for 20 seconds before making a sample -- this is the cooling down period from the
	    //time the channel acquired event occurs or the channel fails and then reacquires
	    wait(20000);
	  }
	}
	catch (InterruptedException e)
	{
	}
      }
      else
      {
	try
	{
	  wait();
	  if (theResettingFlag)
	  {
	    theResettingFlag = false;
	    //wait for 20 seconds before making a sample -- this is the cooling down period from the
	    //time the channel acquired event occurs or the channel fails and then reacquires
	    wait(20000);
	  }
	}
	catch (InterruptedException e)
	{
	}
      }
    }
    // Lets stopLogging return once this loop has ended.
    theLock.release();
  }

  /**
   * This method allows a thread to stop logging all together.
   */
  public void stopLogging()
  {
    synchronized (this)
    {
      theContinueLogger = false;
      notifyAll();
    }
    theLock.block();
  }

  /**
   * This method causes the timer to wait for an additional 20 seconds before taking the first
   * sample.  This is used when a channel aquired event occurs.
   */
  public synchronized void reset()
  {
    theResettingFlag = true;
    notifyAll();
  }

  /**
   * This method forces the thread to wait until it is notified before taking any more samples.
   */
  public synchronized void pauseLogging()
  {
    if (!thePauseLoggingFlag)
    {
      thePauseLoggingFlag = true;
      notifyAll();
    }
  }

  /**
   * This method forces the thread to resume logging
   */
  public synchronized void resumeLogging()
  {
    if (thePauseLoggingFlag)
    {
      thePauseLoggingFlag = false;
      notifyAll();
    }
  }

  /**
   * This method is used to change the rate at which samples are taken.  The waiting
   * thread is woken to process the change, so the time until the next sample is
   * no longer what the old rate had dictated.  Now, the new rate will be used.
   */
  public synchronized void setSampleRate(int aNewRate)
  {
    if (aNewRate != theRate)
    {
      theRate = aNewRate;
      notifyAll();
    }
  }

  private void logSample()
  {
    try
    {
      theDataSource.set(ExplicitSample.kOid, new Object());
    }
    catch (Exception e)
    {
      DEBUG.Log(kClassName, "logSample failed");
    }
  }
}
