/*
 * Holds a fixed set of ThreadPoolable threads and lends one at a time to doWork, which blocks
 * while all are busy; each thread returns itself through putThread when its task ends, waking
 * waiters. The stack holds only idle threads, while theStoredThreadPool keeps every thread so stop
 * can interrupt and join all of them, busy or not.
 */
package com.meldevo.util.thread;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class ThreadPool
{

  private Stack theThreadPool = new Stack();
  private Vector theStoredThreadPool = null;
  private boolean theExitFlag = false;

  public ThreadPool(int aNumThreads)
  {
    for (int i = 0; i < aNumThreads; i++)
    {
      ThreadPoolable aThread1 = new ThreadPoolable();
      aThread1.setThreadPool(this);
      theThreadPool.push(aThread1);
    }
    // Copied now because the stack shrinks as threads are lent out.
    theStoredThreadPool = new Vector(theThreadPool);
  }

  public synchronized void start()
  {
    Enumeration anEnumeration = theThreadPool.elements();
    while (anEnumeration.hasMoreElements() == true)
    {
      ThreadPoolable aThread = (ThreadPoolable) anEnumeration.nextElement();
      aThread.start();
    }
  }

  public synchronized void stop()
  {
    Enumeration anEnumeration = theStoredThreadPool.elements();
    while (anEnumeration.hasMoreElements() == true)
    {
      ThreadPoolable aThread = (ThreadPoolable) anEnumeration.nextElement();
      aThread.interrupt();
    }

    anEnumeration = theStoredThreadPool.elements();
    while (anEnumeration.hasMoreElements() == true)
    {
      ThreadPoolable aThread = (ThreadPoolable) anEnumeration.nextElement();
      try
      {
        // A thread busy with a task ends only after that task returns and it goes back to wait, so
        // this join may wait for the task.
        aThread.join();
      }
      catch (InterruptedException e)
      {}
    }
  }

  protected synchronized void putThread(ThreadPoolable aThread)
  {
    theThreadPool.push(aThread);
    notifyAll();
  }

  protected synchronized ThreadPoolable getThread()
  {
    ThreadPoolable aThread = null;
    boolean wasInterrupted = false;
    // Waits while every thread is busy. An interrupt is kept and restored once a thread is taken.
    while ( (theThreadPool.empty() == true) && (theExitFlag == false))
    {
      try
      {
        // Releases the pool monitor, so putThread can run even while doWork holds it.
        wait();
      }
      catch (InterruptedException e)
      {
        wasInterrupted = true;
      }
    }
    if (wasInterrupted)
    {
      Thread.currentThread().interrupt();
    }
    if (theExitFlag == false)
    {
      aThread = (ThreadPoolable) theThreadPool.pop();
    }
    return aThread;
  }

  public synchronized void doWork(Runnable aWork)
  {
    ThreadPoolable aThread = getThread();
    aThread.setRunnable(aWork);
    aThread.wakeUp();
  }
}
