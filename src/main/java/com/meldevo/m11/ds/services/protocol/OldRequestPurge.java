package com.meldevo.m11.ds.services.protocol;

import java.util.TimerTask;

/**
 * This class is an agent that fits into the TimerTask model and allows
 * pending requests to be cleaned up after a timeout period has elapsed.
 */
public class OldRequestPurge extends TimerTask
{
    private IPurgeOldRequests theRequestPurger;
    private long theTimeoutDuration;

    /**
     * aRequestPurger must be non-null, or run() throws on the first timer tick.
     */
    public OldRequestPurge(IPurgeOldRequests aRequestPurger, long aTimeoutDuration)
    {
        theRequestPurger = aRequestPurger;
        theTimeoutDuration = aTimeoutDuration;
    }

    /**
     * This is what gets run by the Timer.
     */
    public void run()
    {
        // The same duration is passed on every run, so each pass uses the same age limit.
        theRequestPurger.purgeOldRequests(theTimeoutDuration);
    }
}
