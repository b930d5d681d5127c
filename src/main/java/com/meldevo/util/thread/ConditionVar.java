/*
 * Releases a held Mutex, waits for a signal and retakes the Mutex before returning: true if
 * signalled, false if interrupted.
 */
package com.meldevo.util.thread;

public class ConditionVar
{

  public ConditionVar()
  {
  }

  public boolean condWait(Mutex aMutex)
  {
    boolean aResult = false;
    try
    {
      synchronized (this)
      {
        // Unlocking inside this monitor means a condSignal sent after the unlock cannot run before
        // wait starts.
        aMutex.unlock();

        wait();
        aResult = true;
      }
    }
    catch (InterruptedException ignored)
    {
      Thread.currentThread().interrupt();
      return aResult;
    }
    finally
    {
      aMutex.lock();
    }
    return aResult;
  }

  public synchronized void condSignal()
  {
    notify();
  }

  public synchronized void condBroadcast()
  {
    notifyAll();
  }
}
