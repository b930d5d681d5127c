/*
 * Translates the battery test interval setting between the UPS strings OFF, ON, 168 and 336 and a
 * one-hot two-byte bitfield whose bits 0 to 3 stand for those strings in that order. readData sets
 * the bit matching the reply. writeData maps the lowest set bit of the request back to a string
 * and hands it to TranslatorUtils.editSetting.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UpslinkCommand;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryTestIntervalSettingTranslator implements
        IFQUIDDataTranslator
{

    private static final Logger Logger =
        LogManager.getLogger(BatteryTestIntervalSettingTranslator.class);

    private MicroLinkBitfield theBatteryTestIntervalBitField = null;

    public BatteryTestIntervalSettingTranslator() throws Exception
    {
        theBatteryTestIntervalBitField = new MicroLinkBitfield(2, true);
        theBatteryTestIntervalBitField.setMaskHex("000F");
    }

    public boolean writeData(ISerialUPS theUPS, char[] theData) throws IOException
    {
        boolean success = false;
        try
        {
            // Defaults to OFF when none of bits 0 to 4 is set; bit 4 maps to ERR, which readData
            // never produces.
            String setting = "OFF";
            // Only the second char is examined, and the checks run from bit 0 upward, so 0x06
            // (bits 1 and 2) selects ON. An array shorter than two throws an exception that these
            // catch blocks do not handle.
            char c = theData[1];
            if (TranslatorUtils.isBitSet(c, 0))
                setting = "OFF";
            else if (TranslatorUtils.isBitSet(c, 1))
                setting = "ON";
            else if (TranslatorUtils.isBitSet(c, 2))
                setting = "168";
            else if (TranslatorUtils.isBitSet(c, 3))
                setting = "336";
            else if (TranslatorUtils.isBitSet(c, 4))
                setting = "ERR";

            success = TranslatorUtils.editSetting(this,
                                                  UpslinkCommand.BATTERY_TEST_INTERVAL, theUPS, setting);

        }
        catch (TimeoutException e)
        {
            Logger.error("Timeout writing to device:" +
                    e.getLocalizedMessage());
        }
        catch (DeviceClosedException e)
        {
            Logger.error("Error, writing to closed device:" +
                    e.getLocalizedMessage());
        }
        return success;
    }

    public IMicroLinkDataType readData(ISerialUPS theDevice) throws Exception
    {
        String setting = read(theDevice, UpslinkCommand.BATTERY_TEST_INTERVAL);
        // Clearing first keeps the field one-hot; a reply other than the four known strings
        // returns an all-clear field.
        theBatteryTestIntervalBitField.clear();
        if (setting.equals("OFF"))
            theBatteryTestIntervalBitField.setBit(0);
        else if (setting.equals("ON"))
            theBatteryTestIntervalBitField.setBit(1);
        else if (setting.equals("168"))
            theBatteryTestIntervalBitField.setBit(2);
        else if (setting.equals("336"))
            theBatteryTestIntervalBitField.setBit(3);

        return theBatteryTestIntervalBitField;
    }

    public Integer[] getRange(ISerialUPS theDevice)
    {
        // No range is offered for this enumerated setting.
        return null;
    }

}
