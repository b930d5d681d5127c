/*
 * Maps the UPS sensitivity letter, read and written with the "s" command, to a three-bit bitfield
 * and back. readData asks UPSSupportedCommandsUtil whether "s" is supported, reads the letter, and
 * sets bit 0 for H, bit 1 for M or bit 2 for L. writeData takes the lowest set bit of the incoming
 * value and sends the matching letter through TranslatorUtils.editSetting. Bit 3 picks a letter
 * that depends on the model reported by TranslatorUtils.getUPSModel.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
import com.meldevo.util.Utils;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates the UPS sensitivity setting ("s" command) to and from a bitfield.
 */
public class SensitivitySettingTranslator implements IFQUIDDataTranslator {
    private static final Logger logger = LogManager.getLogger(SensitivitySettingTranslator.class);
    /**
     * Rebuilt on every readData call, so each read returns a fresh bitfield and never keeps bits
     * from an earlier read.
     */
    private MicroLinkBitfield theSensitivitySettingBitField;

    @Override
    public boolean writeData(ISerialUPS ups, char[] data) throws IOException {
        boolean success = false;

        try {
            // Starts as H and only the bit-3 branch can change it, so the chain below reads H at
            // bit 3 as an unrecognised model.
            String defaultSetting = "H";
            char firstChar = data[1];

            // position of the lowest set bit in the data
            Integer bitPosition = Integer.numberOfTrailingZeros(
                Utils.convertCharArrayToInteger(data));

            String upsModel = TranslatorUtils.getUPSModel(ups);

            // For bit 3 this picks a model-specific letter; the chain below writes it only when
            // the model was recognised.
            if (bitPosition == 3) {
                if ("MATRIX_UPS".equalsIgnoreCase(upsModel)) {
                    defaultSetting = "A";
                }
                else if ("SMART_UPS".equalsIgnoreCase(upsModel)) {
                    defaultSetting = "L";
                }
            }

            // Only the lowest set bit decides. A value of 6 (binary 110) has one trailing zero and
            // selects M. A value of 0 gives 32 trailing zeros and falls through to the exception.
            if (bitPosition == 2) {
                // LOW
                defaultSetting = "L";
            } else if (bitPosition == 1) {
                // MEDIUM
                defaultSetting = "M";
            } else if (bitPosition == 0) {
                // HIGH
                defaultSetting = "H";

            } else if (bitPosition == 3 && !"H".equals(defaultSetting)) {
                // model-specific setting chosen above
            } else {
                // Thrown for bit 3 on any model other than the two named ones, and for any bit
                // position above 3. It is unchecked and not caught below, so it leaves writeData
                // instead of turning into a false result.
                throw new IllegalArgumentException(
                    "Invalid UPS Model detected. Could not set Sensitivity setting");
            }

            success = TranslatorUtils.editSetting(this, "s", ups, defaultSetting);

        } catch (TimeoutException e) {
            // Timeouts and closed-device errors are logged and reported as false rather than
            // thrown.
            logger.error("Timeout writing to device:" + e.getLocalizedMessage());
        } catch (DeviceClosedException e) {
            logger.error("Error, writing to closed device:" + e.getLocalizedMessage());
        }

        return success;
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS ups)
        throws TimeoutException, DeviceClosedException,
        IOException, Exception, UnsupportedUsageException {
        // HI_SENSITIVITY	0x0001
        // MED_SENSITIVITY	0x0002
        // LOW_SENSITIVITY	0x0004

        logger.debug("Checking if UPS is self describing, and supports sensitivity");
        // Only an explicit UNSUPPORTED answer stops the read; any other answer goes on to query
        // the UPS.
        UPSSupportedCommandsUtil.Command command = UPSSupportedCommandsUtil.checkDynamicCommandSupport("s");
        if (UPSSupportedCommandsUtil.Command.UNSUPPORTED == command) {
            throw new UnsupportedUsageException("Unsupported command: 's'");
        }

        logger.debug("sensitivity command is supported, or UPS isn't self describing so fall back to series file");
        theSensitivitySettingBitField = new MicroLinkBitfield(2, true);
        // Mask 0007 covers bits 0 to 2, matching the H, M and L values listed above.
        theSensitivitySettingBitField.setMaskHex("0007");
        String setting = read(ups, "s");
        logger.debug("sensitivity setting: " + setting);
        Integer bitToSet = null;

        // Comparisons ignore case, so l and L both map to bit 2. For example, a reply of M sets
        // bit 1, giving 0x0002.
        if (setting.equalsIgnoreCase("L")) {
            bitToSet = Integer.valueOf(2);
        } else if (setting.equalsIgnoreCase("M")) {
            bitToSet = Integer.valueOf(1);
        } else if (setting.equalsIgnoreCase("H")) {
            bitToSet = Integer.valueOf(0);
        } else {
            if (setting.equalsIgnoreCase("A")) {
                // AUTO is continually adjusted, so it is not a supported usage
                throw new UnsupportedUsageException();
            }
            // Any letter other than L, M, H or A returns the bitfield with no bit set instead of
            // raising an error.
            return theSensitivitySettingBitField;
        }

            logger.trace("bitToSet: " + bitToSet);

            if (bitToSet != null) {
                theSensitivitySettingBitField.setBit(bitToSet);
            }

            // return our bitfield
            return theSensitivitySettingBitField;
        }
    
    @Override
    public Integer[] getRange(ISerialUPS ups) {
        // Sensitivity is a choice among letters, so no numeric range is reported.
        return null;
    }

}
