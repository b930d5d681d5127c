package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GeneralErrorTranslator is a subclass for the general error state so
 * that we can read a boolean usage and roundtrip to adding that info
 * to the uLBitfield
 */
public class GeneralErrorTranslator extends BitFieldTranslator {
	static private final Logger	theLogger = LogManager.getLogger(GeneralErrorTranslator.class);
	
	public GeneralErrorTranslator (String usbUsage, String ulUsage)
	{
		super(usbUsage, ulUsage);
		theLogger.traceEntry();
	}
	
	@Override
	public void setULBits(IUsbUps ups) throws Exception
	{
		Object response = null;

		// Back-UPS skips the UPS query and always reports no general error.
		if (TranslatorUtils.isBackUPS())// Back-UPS is never reported in general error
			response = Boolean.FALSE;
		
		else {
			response = ups.get(theUSBUsage, 2);
			theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + response);
		}
		// A non-Boolean response, including null, throws; a false response leaves bit 0 untouched.
		if (response instanceof Boolean) {
			if ((Boolean)response) {
				theLogger.debug("Setting uL bit 0");
				uLBitfield.setBit(0);
			}
		}
		else
			throw new Exception ("Unexpected response type from UPS, returning result: " + uLBitfield);
	}
}
