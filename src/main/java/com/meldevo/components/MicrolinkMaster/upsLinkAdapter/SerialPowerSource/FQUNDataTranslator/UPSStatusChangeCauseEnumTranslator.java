/*
 * Reads a one-letter cause code from the UPS and maps it to a MicroLink enum whose range is fixed
 * by the constructor. Writes are refused. H, L, R, T, S and K map to 1, 2, 3, 4, 9 and 12. Any
 * other reply maps to 0, and readData then returns null without building an enum. A null reply is
 * raised as an IllegalArgumentException. getRange returns the constructor bounds.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UPSStatusChangeCauseEnumTranslator implements IFQUIDDataTranslator{
    
    private static final Logger theLogger = LogManager
            .getLogger(UPSStatusChangeCauseEnumTranslator.class);
    
    private String theUpslinkCommand;

    private int theSize = 2;// size in bytes

    /**
     * Filled from int constructor arguments, so they are non-null when readData calls toString on
     * them.
     */
    private Integer minEnumRange = null;
    private Integer maxEnumRange = null; 
       

    public UPSStatusChangeCauseEnumTranslator(String anUpslinkCommand, int minEnumRangeVal, int maxEnumRangeVal) {
        super();
        theUpslinkCommand = anUpslinkCommand;
        minEnumRange = minEnumRangeVal;
        maxEnumRange = maxEnumRangeVal;
    }

    /**
     * Always returns false without sending anything to the UPS.
     */
    @Override
    public boolean writeData(ISerialUPS ups, char[] aValue) throws IOException {
        // writing is not supported for this field
        return false;
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS ups) throws TimeoutException, DeviceClosedException,
            IOException, Exception {
        MicroLinkEnum udata = null;
        
        // read raw data from UPS
        String upsData = ups.writeAndRead(theUpslinkCommand);

        if (upsData != null) {
            
            theLogger.debug("readData() - raw data from UPS: " + upsData);
            
            // map the single-letter cause code to its enum value; 0 means unknown
            int aDecimalVal = 0;
            // The reply is compared exactly as received, case-sensitive and untrimmed, so "h" or
            // "H " also falls through to 0. The switch is safe on strings here because null was
            // excluded above.
            switch (upsData) {
                case "H":
                    aDecimalVal = 1;
                    break;

                case "L":
                    aDecimalVal = 2;
                    break;

                case "R":
                    aDecimalVal = 3;
                    break;

                case "T":
                    aDecimalVal = 4;
                    break;

                case "S":
                    aDecimalVal = 9;
                    break;

                case "K":
                    aDecimalVal = 12;
                    break;

                default:
                    break;

            }

            // Zero is reserved for unrecognised codes, which makes the method return null.
            if (aDecimalVal != 0) {// we got some value
                // convert to 2s complement
                Short aDecimalValShort = Short.valueOf((short) Integer.valueOf(aDecimalVal)
                        .intValue());
                theLogger.debug("readData() - Data after 2s complement: "
                        + aDecimalValShort);

                try {

                    // convert raw data from ASCII format to a Microlink data
                    // type
                    udata = new MicroLinkEnum(theSize);
                    udata.addEnumRangeInfo(minEnumRange.toString(), maxEnumRange.toString(),
                            "EnumTranslator for " + theUpslinkCommand);
                    
                    // If the enum rejects the value, the exception is caught below and null is
                    // returned.
                    udata.setEnumFromDecimalString(aDecimalValShort.toString());

                } catch (Exception e) {
                    theLogger.error("Problem creating microlink datatype, returning null: " + e);
                    udata = null;
                }
            }
            return udata;

        } else {
            // Only a null reply reaches this branch; an unknown letter returns null instead.
            throw new IllegalArgumentException("Upslink command : " + theUpslinkCommand
                    + " write failed");
        }
    }
    
    /**
     * Returns the bounds given to the constructor.
     */
    @Override
    public Integer[] getRange(ISerialUPS ups){
    	return new Integer[] {minEnumRange, maxEnumRange};
    }

}
