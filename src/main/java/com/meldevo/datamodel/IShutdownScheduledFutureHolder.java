package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * A shutdown of outlet groups that the shutdown handler has scheduled: the task's future with
 * what the web pages show of it (when, the restart delay, the outlet groups) and the identifier
 * a cancel names it by.
 */
public interface IShutdownScheduledFutureHolder
{
    /**
     * The identifier that IShutdownHandler.handleCancelNonPCBEShutdown takes to cancel this
     * shutdown.
     */
    public long getIdentifier();

    public long getShutdownTime();

    public int getRestartDelay();

    public ArrayList<Integer> getTargetOutlets();

    public ScheduledFuture<?> getScheduledFuture();

    /**
     * The future is set apart from the other values the holder gives.
     */
    public void setScheduledFuture(ScheduledFuture<?> aScheduledFuture);
}
