package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FWStringTranslator is a subclass to properly parse firmware and model
 * information for models which have this conflated in the 
 * USBUsage.PRODUCT_NAME_STRING USBUsage.
 */
public class FWStringTranslator extends StringTranslator {
	static private final Logger	theLogger = LogManager.getLogger(FWStringTranslator.class);
	
	public FWStringTranslator (String usbUsage, String ulUsage, int length)
	{
		super (usbUsage, ulUsage, length);
		theLogger.traceEntry();
	}
	
	@Override
	public IMicroLinkDataType readData (IUsbUps ups) throws DeviceClosedException, UnsupportedUsageException
	{
		// The superclass result is used when present; the firmware usage below is read only as a
		// fallback.
		MicroLinkString uLString = (MicroLinkString) super.readData(ups);
		
		// Only do the extra work if the superclass could not produce a value
		if (uLString == null) {
			String theFWUSBUsage = "0x84:0x04:0x84:0xFE";
			
			Object response = ups.get(theFWUSBUsage, 0);
			theLogger.debug("Raw data from UPS for {}: {}", theFWUSBUsage, response);
			
			if (response instanceof String) {
				response = ((String)response).strip();
				
				// Only responses containing "FW:" are used; otherwise null is returned. For
				// example " ABC FW:9.2 USB FW:7 " becomes "9.2" after stripFirmware.
				if (((String)response).indexOf("FW:") >= 0) {// Found.  Strip it
					response = stripFirmware ((String)response);
					
					try {
						uLString = new MicroLinkString(theLength, processReadData((String)response, ups));
					} catch (Exception e) {
						theLogger.error("Problem creating microlink datatype for {}, returning null", theUSBUsage, e);
					}
				}
			}
		}
		
		return uLString;
	}

	/**
	 * Firmware parsing for BACK-UPS can be complicated.  Just roundtrip to the UPS to grab the version string instead
	 */
	@Override
	protected String processReadData (String rawResult, IUsbUps ups)
	{
		theLogger.traceEntry(rawResult);
		
		String result = rawResult;
		
		// Only names containing "BACK-UPS", in any case, trigger the second read; all others are
		// returned unchanged.
		if (rawResult.toUpperCase().indexOf("BACK-UPS") >= 0)
			try {
				Object response = ups.get("0x84:0x04:0x84:0xFE", 0);
				theLogger.debug("Raw data from UPS for {}: {}", "0x84:0x04:0x84:0xFE", response);
				
				if (response instanceof String) {
					result = ((String)response).strip();
					
					int indexOfFW = result.indexOf("FW:");// Found.  Strip it
					
					// Keeps the text before "FW:", for example "1.02.3 FW:x" gives "1.02.3".
					if (indexOfFW >= 0)
						result = result.substring(0, indexOfFW).strip();
					
					// Accepted only if it starts with digits followed by a dot, such as "9.1.4".
					if (!Pattern.matches("^\\d+[.].*$", result)) {// Didn't match a pattern, which we would expect for a version string (x.xx.x, etc), so use what was passed into this method instead
						theLogger.warn("Unable to get firmware revision from UPS {}, returning result: {}", theUSBUsage, rawResult);
						
						result = rawResult;
					}
				}
			} catch (DeviceClosedException e) {
				theLogger.debug(e);
				//Don't care - keep the result passed into this method
			}
		
		return result;
	}
	
	/**
	 * Returns the text after the first "FW:", cut at "USB FW:" if present; input without "FW:" is
	 * returned unchanged.
	 */
	private String stripFirmware (String rawResult)
	{
		String result = rawResult;
		
		int indexOfFW = result.indexOf ("FW:");
		
		if (indexOfFW >= 0) {// Found.  Strip it
			result = result.substring (indexOfFW + "FW:".length()).strip();
			int indexOfUSBFW = result.indexOf ("USB FW:");
			
			if (indexOfUSBFW >= 0)
				result = result.substring(0, indexOfUSBFW).strip();
		}
		
		return result;
	}
}
