package com.meldevo.util.thread;

public class Mutex
{

  private Thread theOwner = null;

  public Mutex()
  {
  }

  /**
   * Reentrant without a count: a second lock by the owner returns at once, and one unlock releases
   * the lock.
   */
  public synchronized void lock()
  {
    boolean wasInterrupted = false;
    if (theOwner == Thread.currentThread())
    {
      return;
    }
    if (theOwner == null)
    {
      theOwner = Thread.currentThread();
      return;
    }
    while (theOwner != Thread.currentThread())
    {
      try
      {
        wait();
        // Ownership is taken on a wakeup only when the lock is free. An interrupt is kept and
        // restored once the lock is held.
      }
      catch (InterruptedException ignored)
      {
        wasInterrupted = true;
      }
      if (theOwner == null)
      {
        theOwner = Thread.currentThread();
      }
    }
    if (wasInterrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Any thread may unlock; the owner is not checked.
   */
  public synchronized void unlock()
  {
    theOwner = null;
    notify();
  }
}
