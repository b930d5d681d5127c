/*
 * Keeps a FIFO list of Runnables fed by add from any thread and runs them one at a time, in order,
 * on whichever thread calls run; add and stop wake that loop through this object's monitor.
 */
package com.meldevo.util.thread;

import java.util.LinkedList;

/**
 * Queues work items and runs them one after another on its own thread.
 */
public class SingleThreadedComponentWorker implements Runnable
{

  protected LinkedList theWorkList = new LinkedList();

  protected boolean theExitFlag = false;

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
    while (theExitFlag == false)
    {
      synchronized (this)
      {
        while ( (theWorkList.isEmpty() == true) && theExitFlag == false)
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
        // Runs without the lock, so add is not blocked meanwhile; a RuntimeException thrown here
        // ends run and the loop.
        aWork.run();
      }
    }
  }

  public synchronized void stop()
  {
    theExitFlag = true;
    notify();
  }

}
