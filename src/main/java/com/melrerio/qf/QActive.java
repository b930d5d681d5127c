package com.melrerio.qf;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An active object: a QHsm with an event queue and a thread of its own that takes the events and
 * dispatches them one at a time.
 */
public abstract class QActive extends QHsm
{
    private static final Logger theLogger = LogManager.getLogger(QActive.class);

    private final QFJService theService;
    private BlockingQueue<QEvent> theQueue;
    private Thread theThread;

    protected QActive(QFJService service)
    {
        theService = service;
    }

    /**
     * Makes the queue, then starts the thread, which runs the initial transition and then
     * dispatches the queued events.
     */
    public void start(int priority, int queueLength, String name)
    {
        // Start only once, with a queue that can hold at least one event.
        QAssert.require(theThread == null && queueLength > 0);
        theQueue = new ArrayBlockingQueue<QEvent>(queueLength);
        theThread = new Thread(new Runnable()
        {
            public void run()
            {
                runActiveObject();
            }
        }, name);
        // A daemon thread, so an active object never keeps the JVM alive by itself.
        theThread.setDaemon(true);
        theThread.start();
    }

    private void runActiveObject()
    {
        // Runs on the object's own thread before any event; events enqueued meanwhile wait in the
        // queue.
        init();
        while (!Thread.currentThread().isInterrupted())
        {
            QEvent event;
            try
            {
                event = theQueue.take();
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting ends the loop; an interrupt during dispatch is caught
                // by the loop check.
                break;
            }
            try
            {
                dispatch(event);
            }
            catch (RuntimeException e)
            {
                // A failed event is logged and skipped, so one bad event does not stop the object.
                theLogger.error(theThread.getName() + ": signal " + event.getSignal() + " failed", e);
            }
        }
    }

    /** Puts the event on the queue; false when the queue is full (or not made yet). */
    public boolean enqueue(QEvent event)
    {
        // Never blocks; a caller that gets false must handle the lost event itself.
        return theQueue != null && theQueue.offer(event);
    }

    /** Ends the thread; events still queued are dropped. */
    public void stop()
    {
        if (theThread != null)
        {
            // Does not wait for the thread; a dispatch already running finishes after stop
            // returns.
            theThread.interrupt();
        }
    }

    public QFJService getQFJService()
    {
        return theService;
    }

    public QState getQActiveState()
    {
        return getState();
    }
}
