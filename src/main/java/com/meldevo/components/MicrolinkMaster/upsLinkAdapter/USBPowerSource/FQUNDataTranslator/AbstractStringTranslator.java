/*
 * Base for translators whose values are strings. It keeps the microLink and USB usage strings
 * passed to the constructor for subclasses to use. Writes and range queries are refused: each logs
 * a warning and returns false or null without contacting the UPS.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractStringTranslator implements IFQUIDDataTranslator {
    private static final Logger theLogger = LogManager.getLogger(AbstractStringTranslator.class);

    protected String theuLUsage;

    protected String theUSBUsage;

    /**
     * Creates a new AbstractStringTranslator object.
     *
     * @param uLUsage   microLink usage
     * @param theUSBUsage USB usage
     */
    public AbstractStringTranslator(String uLUsage, String theUSBUsage) {
        super();
        theLogger.traceEntry(this.theUSBUsage);

        theuLUsage = uLUsage;
        this.theUSBUsage = theUSBUsage;
    }

    @Override
    public boolean writeData(IUsbUps ups, char[] data) {
        theLogger.warn("Method not supported!!!");
        // Callers see a failed write, and nothing is sent to the device.
        return false;
    }

    @Override
    public Integer[] getRange(IUsbUps ups) {
        theLogger.warn("Method not supported!!!");
        // Null tells callers that no min/max range exists for this usage.
        return null;
    }

}
