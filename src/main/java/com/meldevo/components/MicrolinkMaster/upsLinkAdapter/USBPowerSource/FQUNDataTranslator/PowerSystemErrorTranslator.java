/*
 * Reports an output overload as microlink bit 0; setULBits passes this translator's USB usage, the
 * flag true and bit index 0 to the inherited setBitFromBoolean.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSystemErrorTranslator extends BitFieldTranslator {
	private final static Logger theLogger = LogManager.getLogger(PowerSystemErrorTranslator.class);

	public PowerSystemErrorTranslator(String uLUsage, String USBUsage) {
		super(uLUsage, USBUsage);
	}

	@Override
	public void setULBits(IUsbUps anUPS) throws Exception {
		theLogger.debug("Checking Output Overload");
		setBitFromBoolean(anUPS, theUSBUsage, true, 0);	
	}

}
