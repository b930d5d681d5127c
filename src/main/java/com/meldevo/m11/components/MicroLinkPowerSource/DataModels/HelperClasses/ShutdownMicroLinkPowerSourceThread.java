package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.m11.components.MicroLinkPowerSource.MicroLinkPowerSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles shutting down the Power Source processing
 *
 */
public class ShutdownMicroLinkPowerSourceThread extends Thread
{
    // Logging
    private final static Logger theLogger = LogManager.getLogger(ShutdownMicroLinkPowerSourceThread.class);
    // The reference to outer component
    private MicroLinkPowerSource theMicroLinkPowerSource;

    /**
     * Constructor
     * @param theMicroLinkPowerSource - the reference to the outer power source (owner)
     */
    public ShutdownMicroLinkPowerSourceThread(MicroLinkPowerSource theMicroLinkPowerSource)
    {
        theLogger.debug("Created ShutdownMicroLinkPowerSourceThread");
        this.theMicroLinkPowerSource = theMicroLinkPowerSource;
    }

    /**
     * Handles the Shutdown logic for the component
     */
    public void run()
    {
        theLogger.info("Shutting down MicroLinkPowerSource component");
        // Runs stop() on this new thread rather than on the caller's, so the caller is not blocked
        // while the component shuts down.
        theMicroLinkPowerSource.stop();
    }
}
