package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

/**
 * The Mutex class provides a reentrant lock mechanism. The thread which has
 * acquired the lock can re-acquire the lock as often as it wants. Mutex is used
 * to provide mutual exclusion to critical code sections.
 */
public class Mutex {
	/**
	 * Null means unlocked; theCount counts re-entries beyond the first, so an owner holding the
	 * lock once has a count of zero.
	 */
	private Thread theOwner = null;
	private int theCount = 0;

	/**
	 * Acquire the lock. If the lock has not been acquired, return immediately
	 * and lock the monitor for the calling thread. If the calling thread has
	 * already lock the monitor, the lock count is incremented and execution
	 * continues. Otherwise thed calling thread is suspended until the lock is
	 * released.
	 */
	public synchronized void lock() {
		boolean interrupted = false;

		// Are we already the lock owner?
		if (theOwner == null) {
			theOwner = Thread.currentThread();
		} else if (theOwner.equals(Thread.currentThread())) {
			theCount++;
		} // Suspended until the lock is released.
		else {
			// An interrupt is recorded and the wait continues, so this method returns only once the
			// caller owns the lock.
			while (theOwner != null) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		// Take the lock if it was released while waiting
		if (theOwner == null) {
			theOwner = Thread.currentThread();
		}

		// Restores the interrupt status swallowed by wait() so callers can still see it.
		if (interrupted == true) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Release the lock. If the owner holds nested locks, decrement the lock
	 * count. Otherwise set the owner to null and wake up all waiting threads.
	 */
	public synchronized void unlock() {
		// Calls from a thread that is not the owner are ignored silently.
		if (Thread.currentThread() == theOwner) {
			if (theCount > 0) {
				theCount--;
			} else {
				theOwner = null;
				// Wakes every waiter; each rechecks theOwner in its loop, and only the first to
				// run takes the lock.
				notifyAll();
			}
		}
	}
}
