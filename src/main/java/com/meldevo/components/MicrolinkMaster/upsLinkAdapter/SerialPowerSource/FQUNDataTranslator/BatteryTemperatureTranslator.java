/*
 * Reports battery temperature in Celsius by subtracting a fixed Kelvin offset from the float that
 * FloatTranslator reads from the UPS.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryTemperatureTranslator extends FloatTranslator
{
    private static final Logger theLogger = LogManager.getLogger(BatteryTemperatureTranslator.class);

    /**
     * The offset is 273.1, not 273.15, so a reading of 298.1 becomes about 25.0.
     */
    public static final float KELVIN_OFFSET = 273.1f;

    public BatteryTemperatureTranslator(String theUpslinkCmd)
    {
        super(theUpslinkCmd);
    }

    @Override
    protected Float convertToPCBEFormat(Float theUPSValue)
    {
        theLogger.debug("convertToPCBEFormat(" + theUPSValue + ")");
        return theUPSValue - KELVIN_OFFSET;    // celsius = kelvin - 273.1
    }
}
