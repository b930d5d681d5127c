package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract translator class usable by any translator that needs to return a range for the value.
 *
 */
public abstract class AbstractNumericTranslator implements IFQUIDDataTranslator {
    private static final Logger theLogger = LogManager.getLogger(AbstractNumericTranslator.class);
    protected String theuLUsage;
    protected String theUSBUsage;
    protected int theSize = 2;
    /**
     * Index 0 holds the minimum and index 1 the maximum; both stay null until a range has been
     * read from the UPS.
     */
    protected Integer[] theMinMaxArr = new Integer[]{null, null};

    /**
     * Creates a new AbstractNumericTranslator object.
     */
    public AbstractNumericTranslator() {
        super();
    }

    /**
     * Creates a new AbstractNumericTranslator object.
     *
     * @param uLUsage microLink usage
     * @param theUSBUsage USB usage
     */
    public AbstractNumericTranslator(String uLUsage, String theUSBUsage) {
        super();
        theLogger.traceEntry(theUSBUsage);

        theuLUsage = uLUsage;
        this.theUSBUsage = theUSBUsage;
    }

    @Override
    public boolean writeData(IUsbUps ups, char[] data) {
        theLogger.traceEntry(theUSBUsage);
        boolean result = false;
        Integer intValue;

        // If the data cannot be converted and the result is null, the toString call below throws.
        intValue = Utils.convertCharArrayToInteger(data);

        // The value is sent to the UPS as a decimal string.
        result = ups.set(theUSBUsage, intValue.toString(), 1);

        return theLogger.traceExit(result);
    }

    @Override
    public Integer[] getRange(IUsbUps ups) {
        theLogger.traceEntry(theUSBUsage);
        Integer[] returnValue = null;
        // On success the shared array itself is returned, not a copy, so callers see later updates
        // and any change they make to it.
        if (TranslatorUtils.initMinMax(ups, theUSBUsage, theMinMaxArr))
            returnValue = theMinMaxArr;
        if (returnValue != null) {
            theLogger.debug("returning range, min: " + returnValue[0] + ", max: " + returnValue[1]);
        }
        return returnValue;
    }

    /**
     * Sets the byte size for the return value.
     *
     * @param size byte size of return value.
     */
    public IFQUIDDataTranslator setSize(int size) {
        theLogger.traceEntry("Parameters: {}", size);
        theSize = size;
        return this;
    }
}
