package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A FloatTranslator converts USBUsage data to a MicroLinkBinaryPointInteger
 */
public class FloatTranslator extends AbstractNumericTranslator {
	static private final Logger	theLogger = LogManager.getLogger(FloatTranslator.class);
	protected Integer	theExponent = 0;
	protected boolean 	theSigned = false;
	protected int		theBPlocation = 0;
	protected int		theDDPlocation = 0;
	protected boolean	isSupported = true;
	
	public FloatTranslator()
	{
		
	}
	
	public FloatTranslator(String usbUsage, String ulUsage)
	{
		super(usbUsage, ulUsage);
	}
	
	@Override
	public IMicroLinkDataType readData(IUsbUps ups) throws DeviceClosedException, UnsupportedUsageException
	{
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})",
							theUSBUsage, theuLUsage);
		
		// If isSupported is false, throw an UnsupportedUsageException. isSupported
		// would be true by default, unless otherwise set by a subclass.
		// Explicitly include the command/usage text in the exception.
		if (!isSupported)
			throw new UnsupportedUsageException("Unsupported Command:" + theUSBUsage);
		
		MicroLinkBinaryPointInteger uLBPInt = null;
		
		Object response = ups.get(theUSBUsage, 1);
		theLogger.debug ("raw data from UPS for " + theUSBUsage + ": " + response);
		
		if (response instanceof Integer) {
			// NOTE:  We don't need/want to use initMinMax to set theSize, theSigned,
			// theBPlocation, or theDDPlocation.  Instead override these fields in
			// subclass constructors.
			
			// For the case of theExponent, leave set to 0 unless otherwise
			// defined in a subclass.  The raw value is multiplied by 10^theExponent.
			Double exponentMultiplier = Math.pow (10d, theExponent.doubleValue());
			// For example a raw 1234 with theExponent -1 gives 123.4.
			Double thePCBEValue = ((Integer)response * exponentMultiplier.doubleValue());
			
			theLogger.debug("Value before subclass conversion: " + thePCBEValue);
			
			// Subclasses may convert thePCBEValue further.
			// Make sure to return the converted result.
			thePCBEValue = convertToPCBEFormat (thePCBEValue);
			
			theLogger.debug("Value after subclass conversion, before setting in uLBPI: " + thePCBEValue);
			
			try {
				uLBPInt = new MicroLinkBinaryPointInteger(theSize, theSigned);
				uLBPInt.setBinaryPointInformation(theBPlocation, theDDPlocation);
				// The Double text form can use exponent notation for very large or small values,
				// such as "1.0E-4", which setBPIFromDecimalString must accept or the result is
				// null.
				uLBPInt.setBPIFromDecimalString(thePCBEValue.toString());
			} catch (Exception e) {
				theLogger.error("Problem creating microlink datatype for {}, returning null.", theUSBUsage, e);
				
				uLBPInt = null;
			}
		}
		
		return uLBPInt;
	}

	/**
	 * Subclass hook applied after the exponent scaling; it must return the converted value, not
	 * null.
	 */
	protected Double convertToPCBEFormat(Double decimal)
	{
		theLogger.debug("No conversion required");
		
		return decimal;
	}

	/**
	 * Setters return this so they can be chained when building the translator.
	 */
	public FloatTranslator setExponent(Integer theExponent)
	{
		this.theExponent = theExponent;
		
		return this;
	}

	public FloatTranslator setBPLocation(int theBPlocation)
	{
		this.theBPlocation = theBPlocation;
		
		return this;
	}

	public FloatTranslator setDDPlocation(int theDDPlocation)
	{
		this.theDDPlocation = theDDPlocation;
		
		return this;
	}

	public FloatTranslator setSupported(boolean isSupported)
	{
		this.isSupported = isSupported;
		
		return this;
	}
}
