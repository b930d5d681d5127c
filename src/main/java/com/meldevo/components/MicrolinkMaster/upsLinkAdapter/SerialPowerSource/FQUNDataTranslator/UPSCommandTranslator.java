/*
 * Handles a UPS command field that accepts two values: 16 requests bypass and 32 requests leaving
 * bypass, and both send "^" to the UPS. Reads do not query the UPS. readData rebuilds a bitfield
 * masked to 0x0030, which covers exactly bits 4 and 5 (16 and 32), from the last value written
 * successfully.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.util.Utils;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h1>@sw.description</h1> <h2> Translates the ultra link field id FIELD_UPS_COMMAND to MicroLink data types and UPS
 * Commands.</h2>
 */
public class UPSCommandTranslator implements IFQUIDDataTranslator {
	
	/**
	 * The logger.
	 */
	private static final Logger logger = LogManager.getLogger(UPSCommandTranslator.class);
	
	/**
	 * Rebuilt on every readData call, so no bits carry over from an earlier read.
	 */
	private MicroLinkBitfield theOutputBypassUPSCommand; 
	protected int theSize = 2; // unsigned short, size in bytes
	protected int theDefaultValue = 0;
	/**
	 * Starts at the default 0 and changes only after a write that returned true.
	 */
	protected Integer theLastWrittenValue = theDefaultValue;
	
	
    /* (non-Javadoc)
     * @see com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator#writeData(com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS, char[])
     */
	@Override
	public boolean writeData(ISerialUPS ups, char[] aValue) throws IOException, DeviceClosedException {
		
		boolean writeStatus = false;
		String temp;
		// get value from Utils class
		Integer aInt = Utils.convertCharArrayToInteger(aValue);
		logger.debug("writeData() - uL value: " + aInt);

		try {
			if (null != aInt) {
				switch (aInt) {
				case 16:
					logger.debug("writeData() - attempting to put into bypass...");
					// A null or "ERR" reply counts as failure. An "INV" reply makes the code send
					// "^" once more, and the reply to that second send is not checked before
					// success is reported.
					temp = ups.writeAndRead("^");
					if (temp != null && !temp.equals("ERR")) {
						if (temp.equals("INV")) {
							// the UPS responded with "INV", so the command is sent again
							ups.writeAndRead("^");
						}
						writeStatus = true;
					}
					break;
				case 32:
					logger.debug("writeData() - attempting to take out of bypass...");
					// Same handling as the bypass case, except that the reply triggering the
					// second "^" is "BYP".
					temp = ups.writeAndRead("^");
					if (temp != null && !temp.equals("ERR")) {
						if (temp.equals("BYP")) {
							// the UPS responded with "BYP", so the command is sent again
							ups.writeAndRead("^");
						}
						writeStatus = true;
					}
					break;
				// Any other value, including 48 with both bits set, is logged and leaves the write
				// false.
				default:
					logger.warn("writeData() - Unsupported value : " + aInt);
                    break;
				}
			}
		} catch (TimeoutException e) {
			// Only timeouts are caught; IOException and DeviceClosedException still propagate to
			// the caller.
			logger.error(e);
		}
		if (writeStatus) {
			theLastWrittenValue = aInt;
		}
		return writeStatus;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator#readData(com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS)
	 */
	@Override
	public IMicroLinkDataType readData(ISerialUPS ups) throws Exception {
		
		theOutputBypassUPSCommand = new MicroLinkBitfield(theSize, true);
		
		theOutputBypassUPSCommand.setMaskHex("0030");
		// Unboxed numeric comparison: with the default of 0 the bitfield is returned with no bits
		// set, and otherwise the bits of the last written value are set across theSize*8 = 16
		// bits.
		if (theLastWrittenValue != theDefaultValue) {
			for (int bit : Utils.convertuLBitfieldToArrayOfEnabledBits(theLastWrittenValue, theSize*8)) {
				theOutputBypassUPSCommand.setBit(bit);
			}
		}
		return theOutputBypassUPSCommand;
	}

	@Override
	public Integer[] getRange(ISerialUPS ups) {
		// No range is defined for this command field.
		return null;
	}

}
