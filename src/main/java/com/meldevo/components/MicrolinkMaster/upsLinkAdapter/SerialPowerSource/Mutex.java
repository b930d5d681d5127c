/*
 * A reentrant lock built on this object's monitor. lock waits until no thread owns it, repeat
 * calls by the owner only count up, and unlock releases ownership and wakes all waiters once that
 * count is back to zero.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

public class Mutex {
    private Thread theOwner = null;
    /**
     * Counts acquisitions beyond the first by the owner; locking three times leaves 2, so three
     * unlocks are needed to free it.
     */
    private int theCount = 0;

    public Mutex() {
    }

    public synchronized void lock() {
        boolean interrupted = false;

        if (this.theOwner == null) {
            this.theOwner = Thread.currentThread();
        } else if (this.theOwner.equals(Thread.currentThread())) {
            ++this.theCount;
        } else {
            // Waits until the owner releases; an interrupt is recorded rather than thrown, and
            // the wait continues.
            while (this.theOwner != null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        if (this.theOwner == null) {
            this.theOwner = Thread.currentThread();
        }

        // The interrupt status is restored only after ownership has been taken.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

    }

    public synchronized void unlock() {
        // An unlock call from a thread that does not own the mutex is ignored.
        if (Thread.currentThread() == this.theOwner) {
            if (this.theCount > 0) {
                --this.theCount;
            } else {
                this.theOwner = null;
                this.notifyAll();
            }

        }
    }

    public boolean checkCurrentOwner(Thread aThread) {
        boolean diditMatch = false;
        if (aThread != null && aThread.equals(this.theOwner)) {
            diditMatch = true;
        }
        return diditMatch;
    }
}
