package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory used to manage the SerialPowerSource
 */
public enum SerialPowerSourceFactory   {

    INSTANCE;


    private final Logger theLogger = LogManager.getLogger(SerialPowerSourceFactory.class);

    /**
     * Stays null until setSerialPowerSource is called; nothing in this enum assigns it otherwise.
     */
    IAdapterPowerSource theSerialPowerSource;

    /**
     * Get the current SerialPowerSource or create a new one if there isn't one
     * @return The current (or new) SerialPowerSource
     */
    public IAdapterPowerSource getSerialPowerSource()   {
        theLogger.debug("getSerialPowerSource()");
        // When nothing has been set, a fresh SerialPowerSource is built on every call and not
        // stored, so two calls return different objects.
        return theSerialPowerSource != null ? theSerialPowerSource : new SerialPowerSource();
    }

    /**
     * Set the current instance of the SerialPowerSource
     * @param thePowerSource The IAdapterPowerSource to use as the current SerialPowerSource
     */
    public void setSerialPowerSource( IAdapterPowerSource thePowerSource)   {
        // The log shows the instance being replaced, not the new one; passing null makes later
        // gets build fresh instances again.
        theLogger.debug("setSerialPowerSource() - Overwriting SerialPowerSource: " + this.theSerialPowerSource);
        this.theSerialPowerSource = thePowerSource;
    } // end of setSerialPowerSource( IAdapterPowerSource thePowerSource)
}
