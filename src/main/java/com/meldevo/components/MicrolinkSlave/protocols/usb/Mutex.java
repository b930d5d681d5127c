package com.meldevo.components.MicrolinkSlave.protocols.usb;

/*
 * Reentrant lock owned by a single thread, built on wait() and notifyAll().
 */

public class Mutex {
      private Thread theOwner = null;
      private int theCount = 0;
      public Mutex() {
      }

      public synchronized void lock() {
         boolean interrupted = false;
         if(theOwner == null) {
            theOwner = Thread.currentThread();
            theCount = 1;
         } else if(theOwner.equals(Thread.currentThread())) {
            theCount++;
         } else {
            // An interrupt is remembered but the wait goes on until the lock is free.
            while(theOwner != null) {
               try {
                  wait();
               } catch(InterruptedException e) {
                  interrupted = true;
               }
            }
         }
         // After the wait the lock is free; take it with a count of 1.
         if(theOwner == null) {
            theOwner = Thread.currentThread();
            theCount = 1;
         }
         if(interrupted) {
            // Restores the interrupt flag swallowed by wait so callers can still see it.
            Thread.currentThread().interrupt();
         }
      }
      
      public synchronized void unlock() {
         // Calls from a thread that does not own the lock are ignored.
         if(Thread.currentThread() == theOwner) {
            if(theCount > 0){
                 theCount--;
            }
            if(theCount == 0) {
               theOwner = null;
               notifyAll();
            }
         }
      }

      /**
       * Reads the owner without synchronization, so the answer may be stale.
       */
      public boolean checkCurrentOwner(Thread pThreadId)
      {
        boolean status = false;
        if(pThreadId != null && pThreadId.equals(theOwner))
        {
            status = true;
        }
        return status;
      }

}
