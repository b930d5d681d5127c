/*
 * Turns an enumeration usage's raw blob, or a number supplied by code, into a Long, and writes a
 * new value to the device. Reads go through the base converters with the descriptor's signed flag
 * and no fractional bits. A write first runs the base argument and access checks, then checks the
 * value against the descriptor's enum range, then encodes it to the descriptor's size and sends it
 * as a set message.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException.MicroLinkWriteReturnCode;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.m11.debug.M11Debug;

public class MicroLinkEnumerationUsageData extends MicroLinkUsageData
{
	private IEnumerationDescriptor theEnumerationDescriptor;

	public MicroLinkEnumerationUsageData(char[] aData, IEnumerationDescriptor anEnumerationDescriptor)
	{
		super(aData);
		theEnumerationDescriptor = anEnumerationDescriptor;
	}

	/**
	 * Used when the value comes from code rather than from a blob, for example a Long or an
	 * Integer; a char[] whose static type is Object also lands here, because Java picks the
	 * overload at compile time.
	 */
	public MicroLinkEnumerationUsageData(Object aData, IEnumerationDescriptor anEnumerationDescriptor)
	{
		super(aData);
		theEnumerationDescriptor = anEnumerationDescriptor;
	}

	@Override
	public Integer toInteger()
	{
		return new Integer(toLong().intValue());
	}

	@Override
	public Long toLong()
	{
		Long theLong = null;
		char[] theRawBlobData = getTheRawBlobData();
		Object theDataObject = getTheDataObject();

		try
		{
			// The blob takes precedence over the data object. With neither set, or when conversion
			// throws, the result is null. A Float such as 2.7 becomes 2, because the base class
			// casts the double to long.
			if (null != theRawBlobData)
				theLong = new Long(convertToLong(theRawBlobData, theEnumerationDescriptor.getSignedFlag(), 0));
			else if (null != theDataObject)
				theLong = new Long(convertToLong(theDataObject));
		}
		catch (InvalidValueException e)
		{
			if (M11Debug.Development)
				M11Debug.log(e);
		}
		return theLong;
	}

	@Override
	public String toString()
	{
		// When toLong gives null, defers to the base class, which falls back to "n/a".
		Long theLong = toLong();
		if (null == theLong)
			return super.toString();
		return theLong.toString();
	}

	public void writeMicroLinkData(Usage aUsage, SlaveEngine aSlaveEngine) throws MicroLinkWriteException, InvalidValueException
	{
		super.writeMicroLinkData(theEnumerationDescriptor, aUsage, aSlaveEngine);
		Long theLongValue = toLong();
		if (null == theLongValue)
			throw new InvalidValueException("Value to write is null");

		if (M11Debug.Development)
			M11Debug.log("Setting FQNS = " + aUsage.getFQUN() + ", to value = " + theLongValue);

		// Both ends are inclusive: with a range of 0 to 3, values 0 through 3 pass, while 4 or -1
		// throw ERROR_OUT_OFF_RANGE before anything is encoded or sent.
		int theMin = theEnumerationDescriptor.getEnumRange().getStartIndex();
		int theMax = theEnumerationDescriptor.getEnumRange().getEndIndex();

		if (theLongValue < theMin)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(String.format("Value to be set(%d) is less then Min value (%d)", theLongValue, theMin));
			}
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE);
		}
		else if (theLongValue > theMax)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(String.format("Value to be set(%d) is greater then Max value (%d)", theLongValue, theMax));
			}
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE);
		}
		
		char[] theRawData = convertFromLong(theLongValue.longValue(),
				theEnumerationDescriptor.getSize(),
				theEnumerationDescriptor.getSignedFlag(),
				0);
		createAndSendSetMessage(aUsage, theRawData, aSlaveEngine); 
	}
}
