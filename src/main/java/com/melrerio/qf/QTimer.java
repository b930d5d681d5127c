package com.melrerio.qf;

/**
 * A timer counted down in ticks by its service's QTimerList; when it runs out, its timeout event
 * is posted to its active object.
 */
public class QTimer
{
    private QActive theActiveObject;
    private QEvent theTimeoutEvent;
    /**
     * Ticks left before the timeout event is posted.
     */
    private long theCounter;
    /**
     * 0 for a one-shot timer; for a periodic one, the ticks between firings.
     */
    private long theInterval;
    private boolean theArmed;

    public QTimer()
    {
    }

    /** Arms a one-shot timer that posts signal sig to the active object after the given ticks. */
    public synchronized void fireIn(QActive activeObject, int sig, int ticks)
    {
        arm(activeObject, sig, ticks, 0);
    }

    /** Arms a periodic timer that posts signal sig to the active object every given ticks. */
    public synchronized void fireEvery(QActive activeObject, int sig, int ticks)
    {
        arm(activeObject, sig, ticks, ticks);
    }

    /**
     * Called only from synchronized methods, so all the fields change together under the timer's
     * lock.
     */
    private void arm(QActive activeObject, int sig, int ticks, int interval)
    {
        theActiveObject = activeObject;
        // A new event each time the timer is armed, carrying the signal given to that arm.
        theTimeoutEvent = new QEvent(sig);
        theCounter = ticks;
        theInterval = interval;
        theArmed = true;
    }

    /**
     * Only clears the flag; the counter, event and active object keep their values.
     */
    public synchronized void disarm()
    {
        theArmed = false;
    }

    public synchronized boolean isArmed()
    {
        return theArmed;
    }

    synchronized long getCounter()
    {
        return theCounter;
    }

    synchronized void setCounter(long counter)
    {
        theCounter = counter;
    }

    synchronized long getInterval()
    {
        return theInterval;
    }

    synchronized QEvent getTimeoutEvent()
    {
        return theTimeoutEvent;
    }

    synchronized QActive getActiveObject()
    {
        return theActiveObject;
    }
}
