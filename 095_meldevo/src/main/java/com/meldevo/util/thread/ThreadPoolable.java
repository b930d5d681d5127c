/*
 * A pool thread that sleeps in wait until setRunnable and wakeUp give it a task, runs it, hands
 * itself back with putThread and sleeps again, until an interrupt ends the loop.
 */
package com.meldevo.util.thread;

class ThreadPoolable extends Thread
{

  private ThreadPool theThreadPool = null;
  private Runnable theRunnable = null;
  private boolean theExitFlag = false;

  public ThreadPoolable()
  {
  }

  /**
   * run holds this thread's monitor except inside wait, so setRunnable from doWork gets in only
   * once the thread is idle and waiting, and the following notify is not lost.
   */
  public synchronized void run()
  {
    while (theExitFlag == false)
    {
      if(theRunnable != null)
      {
        try
        {
          theRunnable.run();
        }
        catch (RuntimeException e)
        {
          // Reported without ending this thread, so it can still go back to the pool.
          getUncaughtExceptionHandler().uncaughtException(this, e);
        }
        theRunnable = null;
        if(theThreadPool != null)
        {
          theThreadPool.putThread(this);
        }
      }
      else
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          theExitFlag = true;
        }
      }
    }
  }

  public void setThreadPool(ThreadPool aThreadPool)
  {
    theThreadPool = aThreadPool;
  }

  public synchronized void setRunnable(Runnable aRunnable)
  {
    theRunnable = aRunnable;
  }

  public synchronized void wakeUp()
  {
    notify();
  }

}
