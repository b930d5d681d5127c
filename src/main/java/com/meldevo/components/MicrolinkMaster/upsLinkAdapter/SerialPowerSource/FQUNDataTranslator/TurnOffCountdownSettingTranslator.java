/*
 * Translates a UPS turn-off countdown setting between the UPS's decimal ASCII reply and a
 * MicroLink enum, and writes new values by stepping the UPS setting. Before a read, the allowed
 * values for the command are fetched, sorted and stripped of a leading zero. They set the enum's
 * min and max and are passed to the switched outlet group in the data model. The flag that stops
 * further lookups is set only once that group exists, so lookups repeat on later reads until then.
 * A write formats the target to the width of the current reply and hands it to
 * TranslatorUtils.editSetting, which sends "-" until the reply matches.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffCountdownSettingTranslator implements IFQUIDDataTranslator {
    
    private static final Logger theLogger = LogManager
            .getLogger(TurnOffCountdownSettingTranslator.class);

    /**
     * Command sent to the UPS for reads and edits; its first character also selects the list of
     * supported values in setMinMaxRange.
     */
    private String theUpslinkCommand;

    private int theSize = 2;// size in bytes
    
    /**
     * Fallback range of 0 to 960, used by readData and getRange until setMinMaxRange replaces it
     * with the UPS values.
     */
    private Integer minEnumRange = 0;
    private Integer maxEnumRange = 960;

    /**
     * Stays false while the data model has no outlet system or outlet group, so every readData
     * call repeats the range lookup until one is available.
     */
    private boolean isMinMaxFromUPS = false;
 

    public TurnOffCountdownSettingTranslator(String anUpslinkCommand) {
        super();
        theUpslinkCommand = anUpslinkCommand;
    }

    @Override
    public boolean writeData(ISerialUPS ups, char[] aValue) throws IOException {
        boolean writeStatus = false;
        Integer aInt = 0, bInt = 0;
        // Timeouts, closed devices and IO errors are logged here and turn into a false return
        // rather than an exception.
        try {
            /*
             * aValue holds the target value as two chars, high byte first.
             * The target is zero-padded to the length of the current UPS response.
             */
            bInt = Integer.valueOf(aValue[1]);
            aInt = Integer.valueOf(aValue[0]);

            // The two chars are combined as high byte times 256 plus low byte, e.g. {1, 44} gives
            // 1*256+44 = 300.
            bInt = bInt + aInt * 256;

            String currTime = read(ups,theUpslinkCommand);
            int len = currTime.length();
            // The width comes from the current reply, e.g. a reply of "030" gives "%03d", so a
            // target of 5 becomes "005" and 300 stays "300"; a value with more digits than the
            // reply keeps all of them.
            String upslinkFormat = "%0" + len + "d";
            String temp = String.format(upslinkFormat, bInt);
            theLogger.trace("Target:" + temp);
            // editSetting returns false if the UPS answers "-" with null or "NO", or if stepping
            // comes back to the starting value.
            writeStatus = TranslatorUtils.editSetting(this, theUpslinkCommand,ups, temp);
        } catch (TimeoutException e) {
            theLogger.error("Timeout writing to UPS:" + e.getLocalizedMessage());
        } catch (DeviceClosedException e) {
            theLogger.error("Unable to write to closed UPS:" + e.getLocalizedMessage());
        } catch (IOException e) {
            theLogger.error("IOException write Date command" + e.getLocalizedMessage());
        }

        return writeStatus;
    }
    
    @Override
    public IMicroLinkDataType readData(ISerialUPS ups) throws TimeoutException,
            DeviceClosedException, IOException, Exception {
        MicroLinkEnum udata = null;

        // The range is loaded here, before the value is read, so the enum built below uses the UPS
        // limits when they are available.
        if(!isMinMaxFromUPS ){
            //get min and max from UPS
             setMinMaxRange(ups);
        }
        // read raw data from UPS
        String upsData = ups.writeAndRead(theUpslinkCommand);

        if (upsData != null) {
            
            theLogger.debug("readData() - raw data from UPS: " + upsData);
            try {
                // convert to 2s complement
                Short aDecimalVal = Short.valueOf((short) Integer.valueOf(upsData).intValue());
                theLogger.debug("readData() - Data after 2s complement: " + aDecimalVal);

                // convert raw data from ASCII format to a Microlink data type
                udata = new MicroLinkEnum(theSize);
                udata.addEnumRangeInfo(minEnumRange.toString(), maxEnumRange.toString(), "EnumTranslator for "
                        + theUpslinkCommand);
                
                udata.setEnumFromDecimalString(aDecimalVal.toString());

            } catch (Exception e) {
                theLogger.error("Problem creating microlink datatype, returning null: " + e);
            }

            // Null when the conversion above failed.
            return udata;
        } else {
            // A null reply is reported as an IllegalArgumentException rather than a null value.
            throw new IllegalArgumentException("Upslink command : " + theUpslinkCommand + " write failed");
        }
    }
    
    private void setMinMaxRange(ISerialUPS ups) throws IOException, TimeoutException, DeviceClosedException {
        // the min and max are taken from the values the UPS supports for this command
        Vector<String> vecOfTurnOffCounter = UPSSupportedCommandsUtil
                .getAvailableCommands(theUpslinkCommand.charAt(0));
        ArrayList<Integer> availableCountDown = new ArrayList<Integer>();
        // Each supported value must parse as an integer; a parse failure is not caught here and
        // leaves readData with a NumberFormatException.
        for (String val : vecOfTurnOffCounter) {
            availableCountDown.add(Integer.valueOf(val));
        }
        if (!availableCountDown.isEmpty()) {
            // sort the list
            Collections.sort(availableCountDown);
            {  // Remove 0: a default value of 0 may precede the min countdown value in the list.
                // Only one zero, at the front after sorting, is removed.
                if(availableCountDown.get(0)==0)
                    availableCountDown.remove(0);
            }
            minEnumRange = availableCountDown.get(0);
            maxEnumRange = availableCountDown.get(availableCountDown.size() - 1);
            

            IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
            if (null != outletSystem) {
                ISwitchedOutletGroup switchedOutletGroup = outletSystem.getPCBEOutletGroup();
                if (null != switchedOutletGroup) {
                    // The outlet group receives the list without the leading zero, along with the
                    // same min and max used by readData.
                    switchedOutletGroup.setAllowedTurnOffCountdownSettings(availableCountDown);
                    switchedOutletGroup.setMinTurnOffCountdownSetting(minEnumRange);
                    switchedOutletGroup.setMaxTurnOffCountdownSetting(maxEnumRange);
                    theLogger.debug("Using min and max values from UPS:" + availableCountDown);
                    isMinMaxFromUPS = true;
                }
            }
            // Logged whenever values were found, even if the data model was not updated.
            theLogger.debug("Using min and max values from UPS");
        }
    }
    
    /**
     * Returns the fallback 0 and 960 until the UPS values are loaded.
     */
    @Override
    public Integer[] getRange(ISerialUPS ups){
    	return new Integer[] {minEnumRange, maxEnumRange};
    }

}
