/*
 * Translates the UPS sensitivity setting to and from a one-hot microlink bitfield. On read, the
 * USB values 0, 1 and 2 map to bits 2, 1 and 0 (high, medium, low). On write, the lowest set bit
 * of the payload is mapped back to the USB value and written to the UPS in slot 1.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SensitivitySettingTranslator extends BitFieldTranslator {

	private final static Logger theLogger = LogManager.getLogger(SensitivitySettingTranslator.class);

	public SensitivitySettingTranslator(String uLUsage, String USBUsage) {
		super(uLUsage, USBUsage);
		theLogger.traceEntry(USBUsage);
	}

	@Override
	public void setULBits(IUsbUps anUPS) throws Exception {
		theLogger.traceEntry(theUSBUsage);
		Object x = anUPS.get(theUSBUsage, 1);
		theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + x);
		if (x != null) {
			// A null reading sets no bit, and so does any value outside 0 to 2.
			int i = (int) x;
			Integer bitToSet = null;
			if (i == 0) {
				// microlink high sensitivity
				bitToSet = 2;
			}
			else if (i == 1) {
				// microlink medium sensitivity
				bitToSet = 1;
			}
			else if (i == 2) {
				// microlink low sensitivity
				bitToSet = 0;
			}
			if (bitToSet != null) {
				uLBitfield.setBit(bitToSet);
			}
		}
	}

	@Override
	public boolean writeData(IUsbUps anUPS, char[] thePayload) {
		theLogger.traceEntry(theUSBUsage);
		boolean result = false;

		Integer theUlRep = Utils.convertCharArrayToInteger(thePayload);

		// numberOfTrailingZeros gives the index of the lowest set bit; a payload of 4 (binary 100)
		// gives 2, which is written as USB value 0 (high).
		int uLSensitivity = Integer.numberOfTrailingZeros(theUlRep);
		theLogger.debug("Value converted to uL representation: " + uLSensitivity);

		Integer x = null;
		if (uLSensitivity == 2) { // microlink high sensitivity
			x = 0;
		} else if (uLSensitivity == 1) { // microlink medium sensitivity
			x = 1;
		} else if (uLSensitivity == 0) { // microlink low sensitivity
			x = 2;
		}
		theLogger.debug("Value converted to UPSLink representation: " + x);
		// An index with no mapping, such as 32 for a zero payload, writes nothing and returns
		// false.
		result = x == null ? false : anUPS.set(theUSBUsage, x.toString(), 1);
		return result;
	}
}
