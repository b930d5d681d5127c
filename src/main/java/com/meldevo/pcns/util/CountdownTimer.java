package com.meldevo.pcns.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.NonNull;

/**
 * A CountdownTimer will count down to a target date or combination of date and time.
 * When the target has been reached it is said to have elapsed.
 * The CountdownTimer use for testing if the target date/time 
 * has elapsed (hasElapsed()), or for allowing sleeping
 * a target date/time (sleep()).
 */
public class CountdownTimer {
    /**
     * An absolute wall-clock instant in epoch milliseconds, computed by reset.
     */
    private long targetTime;
    private long duration;
    private TimeUnit timeUnit;
    /**
     * Guards targetTime, which reset may write from one thread while others read it.
     */
    private ReentrantReadWriteLock lock;

    public static CountdownTimer seconds(long duration) {
        return new CountdownTimer(duration);
    }

    public static CountdownTimer minutes(long duration) {
        return new CountdownTimer(duration, TimeUnit.MINUTES);
    }

    /**
     * Create a new CountdownTimer with the specified duration and unit.
     *
     * @param duration time
     * @param timeUnit unit of measurement for time
     */
    public CountdownTimer(long duration, @NonNull TimeUnit timeUnit) {
        this.duration = duration;
        this.timeUnit = timeUnit;
        this.lock = new ReentrantReadWriteLock();
        reset();
    }

    /**
     * Create a new CountdownTimer with the specified duration in seconds.
     *
     * @param duration time
     */
    public CountdownTimer(long duration) {
        this(duration, TimeUnit.SECONDS);
    }

    /**
     * Sets the target date/time of the CountdownTimer to the specified time
     * relative to the current date/time.
     */
    public void reset() {
        lock.writeLock().lock();
        try {
            // For example, 2 minutes gives now + 120000 ms. Because this follows the wall clock,
            // changing the system time moves the deadline.
            this.targetTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(this.duration, this.timeUnit);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns true if the current date/time is past the target date/time.
     *
     * @return true if the target date/time has elapsed
     */
    public boolean hasElapsed() {
        lock.readLock().lock();
        try {
            // Strictly greater, so the timer has not elapsed at exactly the target millisecond.
            return System.currentTimeMillis() > this.targetTime;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sleep until the target date/time has been reached, ignoring interrupts.
     */
    public void sleep() {
        while (!hasElapsed()) {
            try {
                // Sleeps half the remaining time, but never less than 100 ms, so it may overshoot
                // by up to about 100 ms. For example, 1000 ms left gives a 500 ms sleep.
                long sleepTime = Math.max(100, getTimeRemaining() / 2);
                TimeUnit.MILLISECONDS.sleep(sleepTime);
            } catch (InterruptedException ignored) {
                // Don't exit until we've reached the countdown.
            }
        }
    }

    /**
     * Sleep until the target date/time has been reached or until <code>Thread.interrupt()</code>
     * is called, throwing an <code>InterruptedException in that case.</code>
     *
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    public void interruptableSleep() throws InterruptedException {
        // A negative remaining time, once past the target, returns at once.
        TimeUnit.MILLISECONDS.sleep(getTimeRemaining());
    }

    /**
     * Like <code>sleep</code>, this method will block until the stop condition is satisfied, with the added benefit of
     * the monitor being released while blocking so that other threads can do things, like updating the stop condition.
     * @param monitor the monitor to release while blocking.
     */
    public void await(@NonNull Object monitor) {

        synchronized(monitor) {
            while (!hasElapsed()) {
                try {
                    // Wakes at least every 500 ms to check again, because notify calls or changes
                    // from reset may arrive at any time.
                    long waitTime = Math.max(500, getTimeRemaining() / 2);
                    monitor.wait(waitTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag but keeps waiting. With the flag set, the next
                    // wait throws at once, so this loop spins until the timer elapses.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Like <code>interruptableSleep</code>, this method will block until the stop condition is satisfied,
     * with the added benefit of the monitor being released while blocking so that other threads can do things, like
     * updating the stop condition.
     *
     * @param monitor the monitor to release while blocking.
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public void interruptableAwait(@NonNull Object monitor) throws InterruptedException {
        synchronized (monitor) {
            while (!hasElapsed()) {
                long waitTime = Math.max(500, getTimeRemaining() / 2);
                monitor.wait(waitTime);
            }
        }
    }

    private long getTimeRemaining() {
        lock.readLock().lock();
        try {
            return this.targetTime - System.currentTimeMillis();
        } finally {
            lock.readLock().unlock();
        }
    }
}
