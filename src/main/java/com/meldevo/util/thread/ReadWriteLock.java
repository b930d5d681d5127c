/*
 * Allows many readers or one writer, using a Mutex to guard the counters and two ConditionVars to
 * park waiters; readers give way to any waiting writer, and unlock releases whichever hold the
 * caller has.
 */
package com.meldevo.util.thread;

public class ReadWriteLock
{

  // Thread holding the write lock
  private Thread theOwner = null;

  private int theCurrentReaders = 0;
  private int theWaitingReaders = 0;
  private int theWaitingWriters = 0;

  private Mutex theMutex = new Mutex();
  ConditionVar theReadersCV = new ConditionVar();
  ConditionVar theWritersCV = new ConditionVar();

  public ReadWriteLock()
  {
  }

  public void readLock()
  {
    Thread.currentThread();
    theMutex.lock();
    theWaitingReaders++;
    while ( ( (theOwner != null) ||
             (theWaitingWriters > 0)))
    {
      theReadersCV.condWait(theMutex);
    }
    theWaitingReaders--;
    theCurrentReaders++;
    theMutex.unlock();
  }

  public void writeLock()
  {
    theMutex.lock();
    theWaitingWriters++;
    while ( ( (theOwner != null) ||
             (theCurrentReaders > 0)))
    {
      theWritersCV.condWait(theMutex);
    }
    theWaitingWriters--;
    theOwner = Thread.currentThread();
    theMutex.unlock();
  }

  public void unlock()
  {
    theMutex.lock();
    if (theOwner != null)
    {
      theOwner = null;
    }
    else if (theCurrentReaders > 0)
    {
      theCurrentReaders--;
    }
    // One writer is woken once the last reader leaves; readers are woken together only when no
    // writer waits. For example, with two readers holding and a writer waiting, the first unlock
    // leaves one reader and wakes nobody, and the second wakes the writer.
    if ( (theWaitingWriters > 0) && (theCurrentReaders == 0))
    {
      theWritersCV.condSignal();
    }
    else if ( (theWaitingWriters == 0) && (theWaitingReaders > 0))
    {
      theReadersCV.condBroadcast();
    }
    theMutex.unlock();
  }
}
