package com.meldevo.m11.util;

import java.util.Vector;

/**
 * Queue of requests waiting for a worker thread: append() adds at the end, get() waits for and
 * takes the first. The secure transport adapter creates one for its pending set requests; the
 * older event logger's thread reads its commands from one.
 */
public class ApcQueue
{
    private Vector theItems = new Vector();

    public ApcQueue()
    {
    }

    public synchronized void append(Object anItem)
    {
        theItems.addElement(anItem);
        notifyAll();
    }

    public synchronized Object get() throws InterruptedException
    {
        while (theItems.isEmpty())
        {
            wait();
        }
        Object theItem = theItems.firstElement();
        theItems.removeElementAt(0);
        return theItem;
    }
}
