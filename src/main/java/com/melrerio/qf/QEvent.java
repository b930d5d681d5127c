package com.melrerio.qf;

/** An event: a signal number, to which subclasses add their data. */
public class QEvent
{
    private int theSignal;

    /**
     * Leaves the signal at 0, the int default, for subclasses that set none.
     */
    public QEvent()
    {
    }

    public QEvent(int signal)
    {
        theSignal = signal;
    }

    public int getSignal()
    {
        return theSignal;
    }

    public String toString()
    {
        return "QEvent(" + theSignal + ")";
    }
}
