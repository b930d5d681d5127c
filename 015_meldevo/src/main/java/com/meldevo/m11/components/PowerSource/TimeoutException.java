package com.meldevo.m11.components.PowerSource;

/**
 * Checked exception carrying an optional message; the no-argument form leaves the message null.
 */
public class TimeoutException extends Exception
{

    public TimeoutException()
    {
        super();
    }

    public TimeoutException(String theMsg)
    {
        super(theMsg);
    }

    public TimeoutException(String theMsg, Throwable theCause)
    {
        super(theMsg, theCause);
    }
}
