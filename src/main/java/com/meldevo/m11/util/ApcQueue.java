package com.meldevo.m11.util;

import java.util.LinkedList;

/**
 * Queue of requests waiting for an adapter. The secure transport adapter creates one for its
 * pending set requests; the USB power source's command, data object and event queues hand their
 * entries to a worker thread through it: append adds at the end, get waits for the first.
 */
public class ApcQueue
{
    private final LinkedList<Object> theEntries = new LinkedList<Object>();

    public ApcQueue()
    {
    }

    public synchronized void append(Object anEntry)
    {
        theEntries.addLast(anEntry);
        notifyAll();
    }

    /** Takes the first entry, waiting until there is one. */
    public synchronized Object get() throws InterruptedException
    {
        while (theEntries.isEmpty())
        {
            wait();
        }
        return theEntries.removeFirst();
    }
}
