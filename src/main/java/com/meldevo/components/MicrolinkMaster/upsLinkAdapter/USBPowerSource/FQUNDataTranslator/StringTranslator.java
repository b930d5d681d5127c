package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringTranslator extends AbstractStringTranslator {
	private final static Logger theLogger = LogManager.getLogger(StringTranslator.class);
	/**
	 * Only printable ASCII from space to tilde is accepted, and an empty string matches.
	 */
	private static final String REGEX_SUPPORTED_CHARS = "^[\\u0020-\\u007E]*$";
	protected int theLength;
	protected boolean isSupported = true;

	public StringTranslator(String uLUsage, String USBUsage, int length) {
		super(uLUsage, USBUsage);
		theLogger.traceEntry();
		theLength = length;
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps anUPS) throws DeviceClosedException, UnsupportedUsageException {
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);
		MicroLinkString returnThis = null;

		if(!isSupported) {
			throw new UnsupportedUsageException("Unsupported Command:" + theUSBUsage);
		}
		
		Object x = anUPS.get(theUSBUsage, 0);
		theLogger.debug("Raw data from UPS for " + theUSBUsage + ": " + x);
		
		if (x instanceof String) { 
			try {
				// Leading and trailing whitespace is stripped before the value is passed on, so
				// read values lose the padding added on write.
				String str = ((String)x).strip();
				returnThis = new MicroLinkString(theLength, processReadData(str, anUPS));
			} catch (Exception e) {
				theLogger.error("Problem creating microlink datatype for {}, returning null.", theUSBUsage, e);
			}
		}
		else {
			theLogger.warn("unexpected response type for {}, returning result: ", theUSBUsage, returnThis);
		}
		return returnThis;
	}

	@Override
	public boolean writeData(IUsbUps anUPS, char[] thePayload) {
		theLogger.traceEntry(theUSBUsage);
		
		boolean result = false;
		String theStringValue = new String(thePayload);
		int theRepSize = thePayload.length;
		// Length is checked in chars before the pattern and padding; a string that is too long is
		// rejected with false.
		if (theRepSize > theLength) {
			theLogger.warn("Incoming data String too long.  Expected:" + theLength + " got:" + theRepSize);
		}
		else {
			
			if(!Pattern.matches(REGEX_SUPPORTED_CHARS,theStringValue)) {
				theLogger.warn("Invalid string supplied for write");
				return false;
			}
			
			//Pad the incoming data to ensure it is exactly theLength length before setting it on the UPS
			theStringValue = String.format("%-"+theLength+"s", theStringValue);
			theLogger.debug("Incoming data after padding to ensure is " + theLength + " characters: '" + theStringValue + "'");
			
			// Index 0 is used for string usages on both read and write, while the numeric
			// translators use 1.
			result = setOnUPS(anUPS,theStringValue);			

		}
		return result;
	}

	/**
	 * protected method to write to the UPS. Allows overrides without rewriting 
	 * the actual write
	 * 
	 * @param anUPS the UPS to write to
	 * @param theStringValue the padded string to write
	 * @return true if the write succeeded
	 */
	protected boolean setOnUPS(IUsbUps anUPS, String theStringValue) {
		theLogger.trace("ENTER");
		return anUPS.set(theUSBUsage, theStringValue, 0);
	}
	
	/**
	 * protected method to allow us to override the processing of the data read
	 * from the UPS
	 * 
	 * @param str stripped string read from the UPS
	 * @param anUPS the UPS the string was read from
	 * @return the processed string
	 */
	protected String processReadData(String str, IUsbUps anUPS) {
		theLogger.traceEntry(str);
		
		return str;
	}
	
	/**
	 * Builder Pattern setter for boolean isSupported.  Should only be set
	 * to false if we KNOW that the UPS does not support the associated FQUN
	 * command for read operations. This boolean set to false causes the class
	 * to throw an UnsupportedUsageException on read.
	 * @param anIsSupported whether the command is supported
	 * @return this translator
	 */
	public StringTranslator setSupported(boolean anIsSupported){
		this.isSupported = anIsSupported;
		return this;
	}
}
