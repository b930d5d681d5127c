/*
 * Reads a string usage from a raw blob or from an object supplied by code, and writes a new string
 * to the device. A write runs the base checks, rejects strings longer than the descriptor size,
 * pads shorter ones with spaces to exactly that size and sends the characters as the set value.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException.MicroLinkWriteReturnCode;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.m11.debug.M11Debug;

public class MicroLinkStringUsageData extends MicroLinkUsageData
{
	private String theStringValue;
	private IStringDescriptor theStringDescriptor;

	public MicroLinkStringUsageData(char[] aData, IStringDescriptor aStringDescriptor)
	{
		super(aData);
		theStringDescriptor = aStringDescriptor;
	}

	public MicroLinkStringUsageData(Object aData, IStringDescriptor aStringDescriptor)
	{
		super(aData);
		theStringDescriptor = aStringDescriptor;
	}

	@Override
	public String toString()
	{
		char[] theRawBlobData = getTheRawBlobData();
		Object theDataObject = getTheDataObject();

		try
		{
			// Trailing zero chars are dropped, so a blob of {'O','K',0,0} reads as "OK"; zeros in
			// the middle are kept. With neither source set, or when convertToString throws (for
			// example on a NaN Double), null is returned.
			if (null != theRawBlobData)
			{
				int count = theRawBlobData.length;
				while (count > 0 && theRawBlobData[count - 1] == 0)
					count--;
				theStringValue = new String(theRawBlobData, 0, count);
			}
			else if (null != theDataObject)
				theStringValue = convertToString(theDataObject);
		}
		catch (InvalidValueException e)
		{
			if (M11Debug.Development)
				M11Debug.log(e);
		}
		return theStringValue;
	}
	
	@Override
	public void writeMicroLinkData(Usage aUsage, SlaveEngine aSlaveEngine) throws MicroLinkWriteException, InvalidValueException
	{
		super.writeMicroLinkData(theStringDescriptor, aUsage, aSlaveEngine);
		String theStringValue = toString();
		if (null == theStringValue)
			throw new InvalidValueException("Value to write is null");

		if (M11Debug.Development)
			M11Debug.log("Setting FQNS = " + aUsage.getFQUN() + ", to value = " + theStringValue);

		// With a size of 8, "ABCDEFGHI" (9 chars) is rejected here, while "OK" passes and is sent
		// as "OK" followed by six spaces.
		if (theStringValue.length() > theStringDescriptor.getSize())
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Max size is: " + theStringDescriptor.getSize()  );
			}
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE);
		}
		
		char[] dataOut = PadString(theStringValue, theStringDescriptor.getSize()).toCharArray();

		createAndSendSetMessage(aUsage, dataOut , aSlaveEngine);
	}
	
	/**
	 * Returns s padded with spaces or cut to exactly n chars; for example ("abc", 5) gives "abc  "
	 * and ("abcdef", 4) gives "abcd". A negative n or a null s gives an empty string.
	 */
	static private String PadString(String s, int n)
	{
		if (n < 0 || s == null)
		{
			return "";
		}
		StringBuffer str = new StringBuffer(s);

		int amt;
		if ((amt = n - s.length()) >= 0)
		{
			for (int i = 0; i < amt; i++)
			{
				str.append(' ');
			}
		}
		else
		{
			str.setLength(n);
		}
		s = str.toString();

		return s;
	}

}
