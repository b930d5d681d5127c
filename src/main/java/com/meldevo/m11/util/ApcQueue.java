package com.meldevo.m11.util;

import java.util.LinkedList;

/**
 * Queue of requests waiting for a worker: append() adds at the end, get() waits for and takes the
 * first. The secure transport adapter appends its pending set requests, and takes each off when
 * the adapter grants access, waiting for one at most the time it names; the older event logger's
 * thread reads its commands from one.
 */
public class ApcQueue
{
    private final LinkedList<Object> theItems = new LinkedList<Object>();

    public ApcQueue()
    {
    }

    public synchronized void append(Object anItem)
    {
        theItems.addLast(anItem);
        // notifyAll rather than notify, so every waiting get wakes; those that find the queue
        // empty loop back.
        notifyAll();
    }

    public synchronized Object get() throws InterruptedException
    {
        // Loops rather than testing once, since a wakeup can find the queue emptied again.
        while (theItems.isEmpty())
        {
            wait();
        }
        return theItems.removeFirst();
    }

    /**
     * The oldest item, waiting up to aTimeout milliseconds for one; null when none came.
     */
    public synchronized Object get(long aTimeout) throws InterruptedException
    {
        // A fixed deadline keeps early wakeups from stretching the wait: with a 500 ms timeout, a
        // wakeup at 200 waits 300 more.
        long theEnd = System.currentTimeMillis() + aTimeout;
        while (theItems.isEmpty())
        {
            long theLeft = theEnd - System.currentTimeMillis();
            // A zero or negative timeout returns null at once when empty, and wait(0) would block
            // forever.
            if (theLeft <= 0)
            {
                return null;
            }
            wait(theLeft);
        }
        return theItems.removeFirst();
    }
}
