/*
 * Derives a battery-system error bitfield from three UPS registers and never writes to the device.
 * readData updates one shared bitfield in a fixed order. Field bit 0 comes from bit 5 of the trip1
 * register's first byte, with the warning-status double-byte query as a fallback. Field bit 2
 * comes from bit 7 of the UPS status reply, then field bits 3 and 4 from bits 7 and 5 of a single
 * trip register reply. A step changes its bit only when the reply passes isValidValue and nothing
 * throws; otherwise the value left by an earlier read stays.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UpslinkCommand;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatterySystemErrorTranslator implements IFQUIDDataTranslator {

    private static final Logger logger = LogManager.getLogger(BatterySystemErrorTranslator.class);

    /**
     * One instance is reused and returned by every readData call, so bits persist between reads
     * and callers hold a live reference rather than a snapshot.
     */
    private MicroLinkBitfield theBatterySystemErrorBitField = null;

    public BatterySystemErrorTranslator() throws Exception {
        theBatterySystemErrorBitField = new MicroLinkBitfield(2,false);
        theBatterySystemErrorBitField.setMaskHex("0005");
    }

    @Override
    public boolean writeData(ISerialUPS theUPS, char[] theData) throws IOException {
        return false; //All vars are read only.
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS theDevice) throws Exception {

        // check the trip1 register w/ a single byte read
        setBatteryDisconnectedBit(theDevice);

        // check the UPS status register
        setBits(theDevice, UpslinkCommand.UPS_STATUS, 2, 7);

        // check the trip register
        setBits(setBits(theDevice,UpslinkCommand.TRIP_REGISTER, 3, 7), 4, 5);

        return theBatterySystemErrorBitField;
    }

    private void setBatteryDisconnectedBit(ISerialUPS theDevice) throws Exception {
        int bitNum = 5;        //bit 5.
        int theImportantByte = 1;//first response byte (hex chars 0-1)
        try {
            String theTrip1Response = read(theDevice,UpslinkCommand.TRIP1_REGISTER);
            logger.trace("Trip1 register: <"  + theTrip1Response + ">");
            if(UPSSupportedCommandsUtil.isValidValue(theTrip1Response)) {
                boolean isSet = isBitSet(theTrip1Response, bitNum, theImportantByte);

                // The warning-status query is sent only when trip1 shows the bit clear and the
                // supported-commands list explicitly names the query byte; NOT_SELF_DESCRIBING and
                // UNSUPPORTED keep the trip1 result.
                if(!isSet) {
                    UPSSupportedCommandsUtil.Command command = UPSSupportedCommandsUtil.checkDynamicCommandSupport(UpslinkCommand.DBL_BYTE_WARNING_STATUS_QUERY_BYTE);
                    if (UPSSupportedCommandsUtil.Command.SUPPORTED == command){

                        // The prefix byte and the query byte go out as one string; an invalid
                        // reply leaves isSet false, as trip1 reported.
                        String theWarningStatus = read(theDevice, UpslinkCommand.DBL_BYTE_QUERY_PREFIX_BYTE + UpslinkCommand.DBL_BYTE_WARNING_STATUS_QUERY_BYTE);
                        logger.trace("Warning status query: " +  theWarningStatus);

                        if(UPSSupportedCommandsUtil.isValidValue(theWarningStatus)) {
                             isSet = isBitSet(theWarningStatus, bitNum, theImportantByte);
                        }
                    }
                }
                logger.trace("is bit 5 set? " + isSet);
                if(isSet) {
                    theBatterySystemErrorBitField.setBit(0);
                } else {
                    theBatterySystemErrorBitField.clearBit(0);
                }
            }
        } catch (Exception e) {
            // Any failure, including a reply too short for isBitSet, is logged and swallowed,
            // leaving field bit 0 unchanged.
            logger.error("Error converting battery disconnected data from the device: " + e);
        }
    }

    private boolean isBitSet(String theResponse, int bitNum, int theImportantByte) {
        // With theImportantByte 1 the substring is (0, 2), the first two hex characters; for
        // example a reply starting "20" has bit 5 set, since hex 20 is 32.
        String registerByteInt = TranslatorUtils.convertHexToDecimal(theResponse.substring(theImportantByte-1, theImportantByte+1));
        return TranslatorUtils.checkIfBitSet(registerByteInt, bitNum);
    }

    /**
     * Returns the raw reply so the caller can map a second bit from the same reading without
     * another device round trip; despite their names, microLinkByte and upslinkByte are bit
     * indices.
     */
    private String setBits(ISerialUPS theDevice, String upslinkCommand, int microLinkByte, int upslinkByte) throws Exception {
        String theUPSLinkResult = read(theDevice,upslinkCommand);
        setBits(theUPSLinkResult, microLinkByte, upslinkByte);
        return theUPSLinkResult;
    }

    private void setBits(String theUPSLinkResult, int microLinkByte, int upslinkByte) throws Exception {
        try {
            if(UPSSupportedCommandsUtil.isValidValue(theUPSLinkResult)) {
                // Unlike isBitSet, this converts the whole reply, so upslinkByte counts bits
                // across the full value.
                boolean bitSet = TranslatorUtils.checkIfBitSet(TranslatorUtils.convertHexToDecimal(theUPSLinkResult), upslinkByte);

                logger.trace("is bit <" + upslinkByte + "> set? "+ bitSet);
                if(bitSet) {
                    theBatterySystemErrorBitField.setBit(microLinkByte);
                } else {
                    theBatterySystemErrorBitField.clearBit(microLinkByte);
                }
            }
        } catch (Exception e) {
            logger.error("Error converting data from the device: " + e);
        }
    }
}
