/*
 * Translates the UPS outlet and shutdown state into a microlink bitfield. setULBits always sets
 * bit 0, then picks one of two paths from TranslatorUtils.isBackUPS(). The Back-UPS path reads a
 * countdown through isBackUPSShutdownInProgress and sets bits 3, 9 and 10 when it is above zero.
 * The other path reads two fixed usages through isInProgress and sets bit 9, or bits 3, 8, 9 and
 * 10. Both paths write into the inherited uLBitfield and read from the UPS in slot 1.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSLinkConstants;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletStatusTranslator extends BitFieldTranslator {
	private final static Logger theLogger = LogManager.getLogger(OutletStatusTranslator.class);

	public OutletStatusTranslator(String uLUsage, String USBUsage) {
		super(uLUsage, USBUsage);
		theLogger.traceEntry();
	}

	@Override
	public void setULBits(IUsbUps anUPS) throws Exception {
		// outlet available
		theLogger.debug("Setting uL bit 0");
		// Bit 0 is set before any early return, so it is reported even when no shutdown usage can
		// be found.
		uLBitfield.setBit(0);

		boolean shuttingDown = false;
		if (TranslatorUtils.isBackUPS()) {
			// back ups has two different USB usages for shutdown
			String usage = TranslatorUtils.getBackUPSShutDownUsage(anUPS);
			theLogger.debug("setULBits - found shutdown usage {}", usage);
			
			if(null == usage) {
				theLogger.debug("setULBits - No shutdown usage found, skipping");
				// Returning here leaves only bit 0 set.
				return;
			}
			
			// Only these two usages are read as they are; any other non-null usage is replaced
			// with the default "0x84:0x24:0x84:0x57".
			if("0xff86:0x05:0xff86:0x7D".equals(usage) ||
					"0x84:0x1C:0xff86:0x7D".equals(usage)) {
				// shutdown
			} else {
				// default back-ups usage
				usage = "0x84:0x24:0x84:0x57";
			}
			shuttingDown = isBackUPSShutdownInProgress(anUPS, usage);
			// If the chosen usage shows no countdown and is not the default, the default usage is
			// read as well, so a countdown on either one counts as a shutdown.
			if(!shuttingDown && !"0x84:0x24:0x84:0x57".equals(usage)) {
				shuttingDown = isBackUPSShutdownInProgress(anUPS, "0x84:0x24:0x84:0x57");
			}
			
			if (shuttingDown) {
				theLogger.debug("Shutting down so setting uL process shutdown, pending off, pending AC bits");
				uLBitfield.setBit(3);
				uLBitfield.setBit(9);
				uLBitfield.setBit(10);
			}
		}
		else {
			// The two checks are independent; when both are in progress, bits 3, 8, 9 and 10 all
			// end up set.
			if(isInProgress(anUPS, "0x84:0x1C:0x84:0x57")) {
				theLogger.debug("Turning off, so setting uL pending off bit");
				uLBitfield.setBit(9);
			}
			if(isInProgress(anUPS, "0x84:0x1C:0x84:0x55")) {
				theLogger.debug("Shutting down so setting uL process shutdown, pending off, pending on, pending AC bits");
				uLBitfield.setBit(3);
				uLBitfield.setBit(9);
				uLBitfield.setBit(8);
				uLBitfield.setBit(10);
			}
		}
	}
	
	// a shutdown is treated as in progress when the countdown is > 0
	private boolean isBackUPSShutdownInProgress(IUsbUps anUPS, String anUSBUsage) throws DeviceClosedException {
		boolean result = false;
		Object temp = anUPS.get(anUSBUsage, 1);
		
		theLogger.debug("isBackUPSShutdownInProgress - Raw data from UPS for {}: {}", anUSBUsage, temp);
		// A non-Integer reading such as null gives false, and so does the sentinel value; only a
		// positive count gives true, e.g. 30 gives true and 0 gives false.
		if (temp instanceof Integer && !IUPSLinkConstants.COUNTDOWN_NOT_IN_PROGRESS.equals(temp)) {
			// more than zero secs means its in progress
			result = ((Integer)temp) > 0;
		}
		
		return result;
	}
	
	private boolean isInProgress(IUsbUps anUPS, String anUSBUsage) throws Exception {
		boolean result = false;
		// Any other usage throws before the UPS is read, because the sentinel to compare against
		// is known only for these two.
		if (!anUSBUsage.equals("0x84:0x1C:0x84:0x55") && !anUSBUsage.equals("0x84:0x1C:0x84:0x57")) {
			throw new Exception("Unsupported usage: " + anUSBUsage);
		}
		Object temp = anUPS.get(anUSBUsage, 1);
		theLogger.debug("Raw data from UPS for " + anUSBUsage + ": " + temp);
		if (temp instanceof Integer) {
			int resultInt = (Integer) temp;
			// anything other than the "not in progress" value means in progress
			if ((anUSBUsage.equals("0x84:0x1C:0x84:0x55") && !IUPSLinkConstants.STAY_OFF_NOT_IN_PROGRESS.equals(resultInt)) ||
					(anUSBUsage.equals("0x84:0x1C:0x84:0x57") && !IUPSLinkConstants.COUNTDOWN_NOT_IN_PROGRESS.equals(resultInt))) {
				result = true;
			}

		} else {
			// A non-Integer reading throws instead of returning false, and the exception
			// propagates out of setULBits.
			throw new Exception("Unexpected response type from UPS, returning result: " + this.uLBitfield);
		}

		return result;
	}
}
