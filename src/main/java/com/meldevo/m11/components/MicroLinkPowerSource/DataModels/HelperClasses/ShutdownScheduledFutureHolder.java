package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IShutdownScheduledFutureHolder;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * Holds a scheduled shutdown of outlet groups for the shutdown handler.
 */
public class ShutdownScheduledFutureHolder implements IShutdownScheduledFutureHolder
{
    /**
     * Plain holder: every setter stores its argument as given, so the outlet list and the future
     * are kept by reference and later changes by the caller show through the getters.
     */
    private long theIdentifier;
    private long theShutdownTime;
    private int theRestartDelay;
    private ArrayList<Integer> theTargetOutlets;
    /**
     * Stays null until setScheduledFuture is called.
     */
    private ScheduledFuture<?> theScheduledFuture;

    public long getIdentifier()
    {
        return theIdentifier;
    }

    public void setIdentifier(long anIdentifier)
    {
        theIdentifier = anIdentifier;
    }

    public long getShutdownTime()
    {
        return theShutdownTime;
    }

    public void setShutdownTime(long aShutdownTime)
    {
        theShutdownTime = aShutdownTime;
    }

    public int getRestartDelay()
    {
        return theRestartDelay;
    }

    public void setRestartDelay(int aRestartDelay)
    {
        theRestartDelay = aRestartDelay;
    }

    public ArrayList<Integer> getTargetOutlets()
    {
        return theTargetOutlets;
    }

    public void setTargetOutlets(ArrayList<Integer> someTargetOutlets)
    {
        theTargetOutlets = someTargetOutlets;
    }

    public ScheduledFuture<?> getScheduledFuture()
    {
        return theScheduledFuture;
    }

    public void setScheduledFuture(ScheduledFuture<?> aScheduledFuture)
    {
        theScheduledFuture = aScheduledFuture;
    }
}
