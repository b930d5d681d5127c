/*
 * Sends a stay-off countdown to the UPS as an "@" command and reports back the last value that was
 * written successfully. writeData converts the incoming seconds to a three-digit count of tenths
 * of an hour. When the UPS answers NA, it checks bit 0 of the "Q" reply, sends "D" if that bit is
 * set and retries once. readData never queries the UPS; it wraps the remembered seconds value in a
 * MicroLinkEnum bounded by the constructor's range, so it returns -1 until a write succeeds.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.util.Utils;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ups link translator to count down to shutting down the ups to turn the
 * load off.  Returns the last successfully written value.
 * 
 */
public class StayOffDelayCountdownTranslator implements IFQUIDDataTranslator {

    private static final Logger theLogger = LogManager
            .getLogger(StayOffDelayCountdownTranslator.class);
    private String theUpslinkCommand;
    /**
     * Passed to MicroLinkEnum as the field size in readData.
     */
    private int theSize = 4; // number field
    private Integer minEnumRange = null;
    private Integer maxEnumRange = null;
    /**
     * Value readData reports before any write has succeeded.
     */
    private static final int DEFAULT_VALUE = -1;
    // keep track of the value we are trying to write to the ups
    private Integer theLastWrittenValue = Integer.valueOf(DEFAULT_VALUE);
    /**
     * Built on the first getRange call and then reused, so every caller gets the same array
     * instance holding the constructor's bounds.
     */
    private Integer[] theMinMaxArr;

    public StayOffDelayCountdownTranslator(String theUpslinkCommand,
            Integer minEnumRange, Integer maxEnumRange) {
        super();
        this.theUpslinkCommand = theUpslinkCommand;
        this.minEnumRange = minEnumRange;
        this.maxEnumRange = maxEnumRange;
    }

    @Override
    public boolean writeData(ISerialUPS upslinkDevice, char[] ddData)
            throws IOException {
        boolean isSuccess = false;
        Integer dataAsInt = Utils.convertCharArrayToInteger(ddData);

        // A null conversion skips the UPS entirely and returns false.
        if (null != dataAsInt) {
            try {
                // convert value from seconds to the tenths of an hour the UPS uses
                int stayOffDelayValue =  dataAsInt.intValue()/ 360; 
                // Integer division truncates. 3600 seconds gives 10 and is sent as @010, while 359
                // seconds gives 0 and is sent as @000. Counts of 1000 or more print with four
                // digits.
                String writeValue = "@" + String.format("%03d", stayOffDelayValue); 
                String result = upslinkDevice.writeAndRead(writeValue);
                // A null reply leaves isSuccess false.
                if(null != result){

                    //convert UPS string to microlink
                    if (result.startsWith("NA")) {
                        // NOT ACKNOWLEDGED
                        // this could also mean that we tried to shutdown while RTC is in progress
                        theLogger.debug("Stay off didnt succeed, check if RTC is in progress");
                        // Bit 0 of the hex Q reply marks the RTC case. If it is clear, the NA
                        // stands and the write fails.
                        if (TranslatorUtils.checkIfBitSet(TranslatorUtils.convertHexToDecimal(upslinkDevice
                                .writeAndRead("Q")), 0)) {
                            theLogger.debug("RTC is in progress, cancel it and try shutdown again");
                            upslinkDevice.writeAndRead("D");
                            // The retry counts as a success for any non-null reply, without
                            // checking it for NA again.
                            if (null != upslinkDevice.writeAndRead(writeValue)) {
                                isSuccess = true;
                            }

                        }
                    } else {
                        isSuccess = true;
                    }
                }    
                theLogger.debug("Wrote " + writeValue + " command to UPS, isSuccess: " + isSuccess);

                /*
                 * We should only set last written value if the write succeeds.
                 */
                if (isSuccess) {
                    // Stores the seconds value as received, not the converted @ count, so readData
                    // reports in the caller's units.
                    theLastWrittenValue = dataAsInt;
                }
            }

            catch (Exception e) {
                // Any failure during the exchange, including parsing the Q reply, is logged and
                // yields false.
                theLogger
                        .error("writeData() - Problem writing data: " + e);
            }
        }
        return isSuccess;
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS upslinkDevice)
            throws Exception {
        theLogger.debug("readData()");
        MicroLinkEnum enumType = null;
        String value = null;

        value = theLastWrittenValue.toString();

        if (value != null) {
            try {
                // If building the enum throws, for example because a bound was given as null, the
                // error is logged and readData returns null.
                enumType = new MicroLinkEnum(theSize);
                // Enum range info
                enumType
                        .addEnumRangeInfo(minEnumRange.toString(), maxEnumRange
                                .toString(), "EnumTranslator for "
                                + theUpslinkCommand);
                // Set Enum type
                enumType.setEnumFromDecimalString(value);
            } catch (Exception e) {
                theLogger
                        .error("Problem creating microlink datatype, returning null: "
                                + e);

            }
        }

        return enumType;
    }

    @Override
    public Integer[] getRange(ISerialUPS upslinkDevice) {
        if(theMinMaxArr == null){
            theMinMaxArr = new Integer[] {minEnumRange, maxEnumRange};
        }
        return theMinMaxArr;
    }
}
