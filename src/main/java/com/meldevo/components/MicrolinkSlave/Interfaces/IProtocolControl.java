package com.meldevo.components.MicrolinkSlave.Interfaces;

/**
 * Both methods throw IllegalStateException when called before monitoring has started.
 */
public interface IProtocolControl {
    /**
     * Pauses the transaction monitoring thread to prevent the polling
     * of the UPS device.
     * Throws <code>IllegalStateException</code> if the monitoring has not yet
     * started.
     */
    public void pauseMonitoring();

    /**
     * Resumes the transaction monitoring thread.
     * Returns <code>true</code> indicates that the monitoring is resumed.
     * Throws <code>IllegalStateException</code> if the monitoring has not yet
     * started.
     */
    public boolean resumeMonitoring();
}
