/*
 * Delivers events to the independent power source from one daemon worker thread, in the order they
 * were appended. Events appended before start wait in the queue until the worker takes them, and
 * each is handed to sendEvent one at a time. suspend and resume gate the worker through a flag
 * guarded by a lock object, and stop interrupts it and replaces the queue, discarding undelivered
 * events.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;

/**
 * This handles the queuing of power events to the component being notified.
 * The events are sent one at a time from a background thread.
 */
public class EventQueue implements Runnable
{
    private ApcQueue theQueue = new ApcQueue();

    /**
     * Stays false until start sets it, so calling run before start returns at once without taking
     * any event.
     */
    private boolean theContinueFlag = false;

    private IIndependentPowerSource theIndependentPowerSource = null;

    private Thread thisThread = null;

    private Object theSuspendObject = new Object();

    private boolean theSuspendFlag = false;

    public EventQueue(IIndependentPowerSource inIndependentPowerSource)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        theIndependentPowerSource = inIndependentPowerSource;

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void append(Event inEvent)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        if (null != theQueue)
        {
            theQueue.append(inEvent);
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void start()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // A second start while a worker exists does nothing, so only one thread delivers events
        // and their order is kept.
        if (null == thisThread)
        {
            theContinueFlag = true;

            thisThread = new Thread(this, getClass().toString());
            thisThread.setDaemon(true);
            thisThread.start();
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void stop()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        theContinueFlag = false;

        if (null != thisThread)
        {
            thisThread.interrupt();
            // The new queue discards undelivered events; events appended after stop collect there
            // until start is called again.
            theQueue = new ApcQueue();
            thisThread = null;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void suspend()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // Only raises the flag, without the lock; the worker sees it at the top of its next pass,
        // so an event already being sent still completes.
        theSuspendFlag = true;

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void resume()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // Clearing the flag before notify stops the worker from waiting again. The worker
        // checks the flag under the same lock, so a resume before it reaches wait is not lost.
        synchronized (theSuspendObject)
        {
            theSuspendFlag = false;
            theSuspendObject.notify();
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void run()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        while (theContinueFlag)
        {
            synchronized (theSuspendObject)
            {
                // Waits at most once per pass: after a resume the worker goes on to take the next
                // event instead of checking the flag again.
                if (theSuspendFlag)
                {
                    try
                    {
                        theSuspendObject.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // an interrupt from stop ends this thread
                        break;
                    }
                }
            }

            try
            {
                // Each event is sent on this worker thread, so a slow sendEvent holds back every
                // later event.
                theIndependentPowerSource.sendEvent((Event) theQueue.get());
            }
            catch (InterruptedException inEx)
            {
                // An InterruptedException raised in this try clears the flag, so the loop ends
                // after stop.
                theContinueFlag = false;
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }
}
