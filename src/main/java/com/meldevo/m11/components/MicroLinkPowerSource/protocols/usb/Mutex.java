package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

/**
 * Reentrant lock: the owning thread may lock again and must unlock the same number of times before
 * others can take it.
 */
public class Mutex
{
   /** These variables are used to hold the thread that owns the Mutex and  
    the count on the number of locks on this Mutex from that thread. */
   private Thread theOwner = null;

   private int theCount = 0;

   /** This method obtains a lock on the Mutex for the calling thread.
    * If the Mutex is already locked by another thread then this call
    * will wait until the Mutex is available.
    * An interrupt while waiting is kept for the caller but does not end the wait.
    */
   public synchronized void lock()
   {
      // this tracks whether the wait was interrupted, to set the flag again once the mutex is held.
      boolean beenInterruptedMidWait = false;
      if (theOwner == null)
      {
         theOwner = Thread.currentThread();
         theCount = 1;
      }
      else if (theOwner.equals(Thread.currentThread()))
      {
         theCount++;
      }
      else
      {
         // An interrupt is remembered but the wait goes on until the mutex is free.
         while (theOwner != null)
         {
            try
            {
               wait();
            }
            catch (InterruptedException e)
            {
                beenInterruptedMidWait = true;
            }
         }
      }

      // Reached after a normal wait when the owner has released; claims the mutex for this thread.
      if (theOwner == null)
      {
         theOwner = Thread.currentThread();
         theCount = 1;
      }

      if (beenInterruptedMidWait)
      {
         Thread.currentThread().interrupt(); // reset what the interruption has just done to me
      }
   }

   /** This method releases a lock on the Mutex for the calling thread.
    * If the calling thread is not the owner of the Mutex (as recorded
    * by the preceding lock) than this call silently fails.
    */
   public synchronized void unlock()
   {
      // Calls from threads that do not own the mutex are ignored.
      if (Thread.currentThread() == theOwner)
      {
         if (theCount > 0)
         {
            theCount--;
         }
         if (theCount == 0)
         {
            theOwner = null;
            // Wakes every waiter; each one rechecks theOwner, and the first to get the monitor
            // takes the lock.
            notifyAll();
         }
      }
   }

   /**
    * This method checks to see if the calling thread is the current
    * owner of the Mutex.
    * @param callingThread the calling thread
    * @return whether or not the calling thread is the current owner
    */
   public boolean checkCurrentOwner(Thread callingThread)
   {
       boolean result = false;

       if (theOwner != null && theOwner.equals(callingThread) && callingThread != null)
       {
          result = true;
       }

       return result;
   }
}
