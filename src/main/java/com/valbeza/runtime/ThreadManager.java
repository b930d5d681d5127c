/*
 * Runs as its own thread and limits how many queued threads run at once. Callers add threads with
 * queue. About once a second the loop drops finished threads from running, then starts waiting
 * threads in queue order until maxThreads are active. The constructor starts this loop at once,
 * and the loop never exits. queue, stopAll and the pruning step lock this instance.
 */
package com.valbeza.runtime;

import java.util.Iterator;
import java.util.Vector;

/**

 This is a generic class to be used to manage a group of threads
 and ensure that only X number can run at a time.

 */

public class ThreadManager
        extends Thread
{
    /**
     * The cap used until setMaxThreads changes it.
     */
    static final int DefaultMaxThreads = 4;

    /**
     * The poll interval in milliseconds, so a queued thread can wait about a second before it
     * starts.
     */
    static final long SleepPeriod = 1000;

    int maxThreads = DefaultMaxThreads;

    Vector waiting = new Vector();

    Vector running = new Vector();

    public ThreadManager()
    {
        start();
    }

    public synchronized void queue(Thread t)
    {
        waiting.add(t);
    }

    public void run()
    {
        Thread t;
        Iterator it;
        int active;

        while (true) {
            // How many are running?
            active = 0;
            // Find the number of active threads
            synchronized (this) {
            // Dead threads are removed here, so running holds only threads that were alive at the
            // last pass.
            for (it = running.iterator(); it.hasNext(); ) {
                t = (Thread) it.next();
                if (t.isAlive()) {
                    active++;
                } else {
                    it.remove();
                }
            }
            }
            Vector toBeRemoved = new Vector();

            // Start waiting threads
            while (active < maxThreads && !waiting.isEmpty()) {
                t = (Thread) waiting.get(0);
                try {
                    waiting.remove(t);
                    // A thread that is already alive is not started again, because a second start
                    // throws, but it is still tracked and counted as running.
                    if (!t.isAlive()) {
                        t.start();
                    }
                    running.add(t);
                    active++;
                } catch (Exception ex) {
                    System.err.println("Exception: " + ex);
                    System.err.println("Vector: " + waiting.toString());
                    ex.printStackTrace();
                }
            }
            // Sleep
            try {
                // SleepPeriod is a long, so this resolves to Thread.sleep(long), which is why
                // InterruptedException is caught.
                sleep(SleepPeriod);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Takes effect on the next pass and only limits new starts; running threads are not stopped,
     * and 0 or less starts nothing more.
     */
    public void setMaxThreads(int max)
    {
        maxThreads = max;
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    public boolean isActive(Thread t)
    {
        return (isRunning(t) || isQueued(t));
    }

    public boolean isRunning(Thread t)
    {
        return (running.indexOf(t) >= 0);
    }

    public boolean isQueued(Thread t)
    {
        return (waiting.indexOf(t) >= 0);
    }

    public synchronized void stopAll()
    {
        // The queue is cleared first so the loop cannot start these threads after the running ones
        // are stopped.
        waiting.clear();
        Thread t;
        for (Iterator it = running.iterator(); it.hasNext(); ) {
            t = (Thread) it.next();
            if (t.isAlive()) {
                t.stop();
            }
        }
        running.clear();
    }

    /**
     * Can include dead threads that the loop has not yet pruned.
     */
    public synchronized int threadCount()
    {
        return running.size() + waiting.size();
    }

    public static void sleepSeconds(int seconds)
    {
        // The product is an int, so more than 2147483 seconds overflows.
        sleep(seconds * 1000);
    }

    public static void sleep(int millisecs)
    {
        try {
            Thread.sleep(millisecs);
        } catch (InterruptedException ex) {
        }
    }

    public static void dumpAllStackTraces()
    {
        System.out.print(allStackTracesToString());
    }

    public static String allStackTracesToString()
    {
        return "Java 1.5 only";
    }
}
