package com.meldevo.m11.components.USBPowerSource;

/**
 * A recursive mutex class
 *
 */
public class Mutex {

   //Thread that currently owns the lock on this object
    private Thread theOwner = null;

      // a count of how many times this Thread has locked this object
    private int theCount = 0;

    /**
     * Attempts to own a lock on this object. Blocks until successful.
     *
     */
    public synchronized void lock() {
        // Records an interrupt during the wait so it can be re-asserted once the lock is held,
        // instead of being swallowed.
        boolean interruptFlag = false;

        if (theOwner == null) {

            // no initial owner, so this Thread now owns the lock
            theOwner = Thread.currentThread();
            theCount = 1;
        } else if (theOwner.equals(Thread.currentThread())) {

           // Lock already owns this object, so just update the count
            theCount++;
        } else {

            // already owned by another Thread so wait till unlocked; an interrupt does not end the wait
            while (theOwner != null) {
                try {
                    wait();
                }

                // we've been interrupted, so remember it
                catch (InterruptedException e) {
                    interruptFlag = true;
                }
            }

        }

        // After the wait the lock is free; take it with a count of 1.
        if (theOwner == null) {
            theOwner = Thread.currentThread();
            theCount = 1;
        }

        // if we were interrupted, set interrupt flag
        if (interruptFlag == true) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Decrements the count of how many times this Thread has locked this object. When
     * it reaches zero, it frees the lock.
     *
     */
    public synchronized void unlock() {
        // Unlock calls from threads that do not own the lock are ignored.
        if (Thread.currentThread() == theOwner) {

           // decrement count
            if (theCount > 0) {
                theCount--;
            }

           // count is zero, so free the lock and notify all other threads
            if (theCount == 0) {
                theOwner = null;
                notifyAll();
            }
        }
    }

    /**
     * Tests whether given Thread is the current owner of this lock.
     *
     */
    public boolean checkCurrentOwner(Thread owner) {
        // Not synchronized, so the answer may be out of date by the time another thread reads it.
        boolean retval = false;

        if (theOwner != null && theOwner.equals(owner) && owner != null) {
            retval = true;
        }

        return retval;
    }
}
