package com.meldevo.components.MicrolinkSlave.protocols.usb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The USB device lock of the UPS link: a thread that waits for it holds it only once the owner
 * lets it go, and then holds it until it has unlocked as often as it locked.
 */
public class MutexTest
{
    /** Starts a thread that takes the lock, runs aWhileHeld, and ends without unlocking. */
    private static Thread locker(Mutex aMutex, Runnable aWhileHeld)
    {
        // The thread never unlocks, so it ends still owning the lock, and the tests check the
        // owner afterwards.
        Thread thread = new Thread(() -> { aMutex.lock(); aWhileHeld.run(); });
        thread.start();
        return thread;
    }

    private static void waitUntilWaiting(Thread aThread) throws InterruptedException
    {
        // Polls for up to 2 seconds. The thread must be in WAITING, not TIMED_WAITING, so lock()
        // has to wait without a timeout.
        for (int i = 0; i < 200 && aThread.getState() != Thread.State.WAITING; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, aThread.getState());
    }

    @Test
    void anInterruptedWaiterGetsTheLockOnlyWhenTheOwnerReleasesIt() throws Exception
    {
        Mutex mutex = new Mutex();
        mutex.lock();
        Thread waiter = locker(mutex, () -> {});
        waitUntilWaiting(waiter);

        // An interrupt must not make lock() return while the main thread owns the mutex. The
        // waiter still being alive after 300 ms shows it kept waiting.
        waiter.interrupt();
        waiter.join(300);
        assertTrue(waiter.isAlive(), "lock() returned while another thread held the lock");
        assertTrue(mutex.checkCurrentOwner(Thread.currentThread()));

        mutex.unlock();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        assertTrue(mutex.checkCurrentOwner(waiter));
    }

    @Test
    void aLockTakenAfterWaitingStaysHeldThroughANestedUnlock() throws Exception
    {
        Mutex mutex = new Mutex();
        mutex.lock();
        // The waiter locks twice. The nested unlock must leave it holding the outer lock, so holds
        // are counted per owner.
        Thread waiter = locker(mutex, () -> { mutex.lock(); mutex.unlock(); });
        waitUntilWaiting(waiter);

        mutex.unlock();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        assertTrue(mutex.checkCurrentOwner(waiter), "the outer lock was released by the nested unlock");
    }
}
