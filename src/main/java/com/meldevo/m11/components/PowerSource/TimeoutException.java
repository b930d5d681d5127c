/*
 * Gives this package its own TimeoutException, a subclass of the serial power source's, whose
 * three constructors pass their arguments unchanged to the superclass.
 */
package com.meldevo.m11.components.PowerSource;

public class TimeoutException extends com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException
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
