package com.melrerio.qf;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The QFJService: subscriber lists per signal, a timer list, and ticks from a TickGenerator. */
public class QFJManager implements QFJService
{
    private static final Logger theLogger = LogManager.getLogger(QFJManager.class);

    private final QTimerList theTimerList = new QTimerList();
    /**
     * Indexed by signal. Each entry lists that signal's subscribers, each at most once. The table
     * only ever grows.
     */
    private List<List<QActive>> theSubscribers = new ArrayList<List<QActive>>();

    /** Registers itself with the ticker, which then calls tick(). */
    public QFJManager(TickGenerator ticker)
    {
        ticker.registerService(this);
    }

    /**
     * Adds empty lists until signals 0..maxSignal have one. It never shrinks, so a smaller
     * maxSignal changes nothing. maxQueueEntries is not used here.
     */
    public synchronized void init(int maxSignal, int maxQueueEntries)
    {
        while (theSubscribers.size() <= maxSignal)
        {
            theSubscribers.add(new ArrayList<QActive>());
        }
    }

    public void initPool(Class eventClass, int size)
    {
        // events are made with new and left to the garbage collector: no pool to fill
    }

    public void publish(QEvent event)
    {
        List<QActive> subscribers;
        synchronized (this)
        {
            int sig = event.getSignal();
            // A signal beyond the table, or negative, is logged and dropped rather than treated as
            // an error.
            if (sig < 0 || sig >= theSubscribers.size())
            {
                theLogger.warn("publish: no subscribers for signal " + sig);
                return;
            }
            // The copy is taken under the lock so that enqueue runs outside it. A subscribe or
            // unsubscribe made during delivery counts from the next publish.
            subscribers = new ArrayList<QActive>(theSubscribers.get(sig));
        }
        for (QActive each : subscribers)
        {
            // A full queue drops the event for that subscriber only; the others still get it.
            if (!each.enqueue(event))
            {
                theLogger.error("publish: queue of " + each + " full, signal " + event.getSignal() + " dropped");
            }
        }
    }

    public synchronized void subscribe(QActive activeObject, int signal)
    {
        // Grows the table to reach this signal. A negative signal makes get throw
        // IndexOutOfBoundsException.
        init(signal, 0);
        List<QActive> list = theSubscribers.get(signal);
        if (!list.contains(activeObject))
        {
            list.add(activeObject);
        }
    }

    public synchronized void unsubscribe(QActive activeObject, int signal)
    {
        if (signal >= 0 && signal < theSubscribers.size())
        {
            theSubscribers.get(signal).remove(activeObject);
        }
    }

    public void scheduleTimer(QTimer timer)
    {
        theTimerList.addTimer(timer);
    }

    public void tick()
    {
        theTimerList.tick();
    }
}
