/*
 * Accepts Runnable items from any thread into a FIFO list; its run loop, on the thread the caller
 * gives it, starts a ThreadPool and hands each item in order to a free pool thread. add and stop
 * wake the loop through this object's monitor, and stop also interrupts and joins the pool
 * threads.
 */
package com.meldevo.util.thread;

import java.util.LinkedList;

/**
 * Queues work items and hands each one to a thread of its pool.
 */
public class ComponentWorker implements Runnable
{

  protected LinkedList theWorkList = new LinkedList();
  protected ThreadPool theThreadPool = null;
  protected boolean theExitFlag = false;

  public ComponentWorker(int aWorkerCount)
  {
    theThreadPool = new ThreadPool(aWorkerCount);
  }

  public void add(Runnable aWork)
  {
    if(theExitFlag == false)
    {
      synchronized (this)
      {
        theWorkList.add(aWork);
        notify();
      }
    }
  }

  public void run()
  {
    theThreadPool.start();
    while (theExitFlag == false)
    {
      synchronized (this)
      {
        while ( (theWorkList.isEmpty() == true) &&
               (theExitFlag == false))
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
      if(theExitFlag == false)
      {
        Runnable aWork = null;
        synchronized (this)
        {
          aWork = (Runnable) theWorkList.removeFirst();
        }
        // Blocks while every pool thread is busy.
        theThreadPool.doWork(aWork);
      }
    }
  }

  public synchronized void stop()
  {
    theExitFlag = true;
    theThreadPool.stop();
    notify();
  }
}
