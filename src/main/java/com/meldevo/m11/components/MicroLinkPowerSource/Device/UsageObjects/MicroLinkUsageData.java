/*
 * Base for usage values that hold either a raw big-endian byte blob read from the device or a
 * plain Java object supplied by code, and that convert between these and numbers. Each char in a
 * blob holds one byte, 0 to 255, with index 0 the most significant. Subclasses decode by
 * overriding toLong or toString. To write, they call the checking writeMicroLinkData first, encode
 * their value with convertFromLong or convertFromDouble, and pass the bytes to
 * createAndSendSetMessage. That method queues a set message on the SlaveEngine and turns a failed
 * reply into a MicroLinkWriteException.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.lib.microlink.MicroLinkMessageException;
import com.meldevo.lib.microlink.MicroLinkSetMessage;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException.MicroLinkWriteReturnCode;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Arrays;
import java.util.Date;

public abstract class MicroLinkUsageData implements IUsageData
{
	/**
	 * Each constructor sets only one of these two fields and leaves the other null; the readers in
	 * this package check the blob first.
	 */
	private char[] theRawBlobData;
	private Object theDataObject;
	private final static int kSizeOfByte = 8;
	private final static int kSignedBit = (1 << (kSizeOfByte - 1));
	private final static int kByteMask = 0xff;
	private final static String DEFAULT_STRING_ON_ERROR = "n/a";
	/**
	 * Passed to wasSuccessful as the limit for waiting on the reply to a set message.
	 */
	private final static int kuLSetTimeOut = 2000; 
	
	protected char[] getTheRawBlobData()
	{
		return theRawBlobData;
	}

	protected Object getTheDataObject()
	{
		return theDataObject;
	}

	// constructor
	public MicroLinkUsageData(char[] aData)
	{
		theRawBlobData = aData;
	}

	public MicroLinkUsageData(Object aData)
	{
		theDataObject = aData;
	}

	public boolean isDataPresent()
	{
		boolean aResult = false;
		
		if (theRawBlobData != null || theDataObject != null )
		{
			aResult = true;
		}

		return aResult;
	}

	public Date toDate()
	{
		return null;
	}

	public Float toFloat()
	{
		return null;
	}

	public Integer toInteger()
	{
		return null;
	}

	public Long toLong()
	{
		return null;
	}

	/**
	 * Reads through toLong, so subclasses with a numeric toLong get its decimal text. When toLong
	 * returns null, the NullPointerException from calling toString on it is caught and "n/a" is
	 * returned.
	 */
	public String toString()
	{
		String theString = DEFAULT_STRING_ON_ERROR;
		try
		{
			 theString = toLong().toString();
		}
		catch ( Exception anException )
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Exception: " + anException);
			}
		}

		return theString;
	}

	/**
	 * Only validates and sends nothing. A null usage, descriptor or engine throws ERROR_UNKNOWN,
	 * and an access value of exactly "readOnly" throws ERROR_READ_ONLY. Subclasses call it before
	 * decoding their value, so these cases fail first.
	 */
	public void writeMicroLinkData(IUsageDescriptor aUsageDescriptor, Usage aUsage, SlaveEngine aSlaveEngine) throws MicroLinkWriteException, InvalidValueException
	{
		if (null == aUsage)
		{
			if (M11Debug.Development)
				M11Debug.log("aUsage = null");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}

		if (null == aUsageDescriptor)
		{
			if (M11Debug.Development)
				M11Debug.log("aUsageDescriptor = null");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}

		if (null == aSlaveEngine)
		{
			if (M11Debug.Development)
				M11Debug.log("SlaveEngine = null");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}
		
		if (aUsageDescriptor.getAccess().equals("readOnly"))
		{
			if (M11Debug.Development)
				M11Debug.log("Usage is read-only");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_READ_ONLY);
		}

	}

	protected long convertToLong(char[] aBlobData, boolean aSigned, int aFractionalBits) throws InvalidValueException
	{
		long aResult = 0;

		if (null != aBlobData)
		{
			// Goes through the double decoder and then truncates toward zero, so with fractional
			// bits a decoded 2.5 becomes 2 and -2.5 becomes -2.
			double aDoubleResult = convertToDouble(aBlobData, aSigned, aFractionalBits);
			aResult = (long) aDoubleResult;
		}
		else
			throw new InvalidValueException("MicroLinkUsageData.convertToLong() - null value received");

		return aResult;
	}

	protected long convertToLong(Object aDataObject) throws InvalidValueException
	{
		return (long) convertToDouble(aDataObject);
	}

	protected String convertToString(Object aDataObject) throws InvalidValueException
	{
		String aResult;

		if (null != aDataObject)
		{
			if (aDataObject instanceof String)
				aResult = (String) aDataObject;
			else
			{
				// Numbers are rendered by Double.toString, so an Integer 5 becomes "5.0"; NaN is
				// refused.
				Double d = new Double(convertToDouble(aDataObject));
				if (d.isNaN())
					throw new InvalidValueException("MicroLinkUsageData.convertToString() - NaN");
				aResult = d.toString();
			}
		}
		else
			throw new InvalidValueException("MicroLinkUsageData.convertToString() - null value received");
		return aResult;
	}

	public static double convertToDouble(char[] aBlobData, boolean aSigned, int aFractionalBits) throws InvalidValueException
	{
		double aResult = 0;

		if (null != aBlobData)
		{
			// The blob is copied because the two's complement step below rewrites its array in
			// place, which would otherwise change the stored blob.
			char[] aData = new char[aBlobData.length];

			System.arraycopy(aBlobData, 0, aData, 0, aBlobData.length);

			long aRawResult = 0;
			boolean isNegative = false;
			
			// A signed blob is decoded as a magnitude plus a sign: {0xFF, 0xFE} has its top bit
			// set, is complemented to {0x00, 0x02}, assembles to 2 and ends as -2.0.
			if (aSigned && (aData[0] & kSignedBit) == kSignedBit)
			{
				isNegative = true;
				do2sCommplements(aData);
			}
			
			// Assemble bytes
			for (int i = 0; i < aData.length; i++)
				aRawResult += (long)aData[aData.length - i - 1] << (i * kSizeOfByte);

			// Fractional bits mark a fixed-point value: {0x00, 0x28} with 4 fractional bits is 40
			// / 16 = 2.5.
			if (0 == aFractionalBits)
				aResult = aRawResult;
			else
				aResult = (aRawResult / Math.pow(2, aFractionalBits));
			
			if (isNegative)
			{
				aResult *= -1;
			}
		}
		else
			throw new InvalidValueException("MicroLinkUsageData.convertToDouble() - null value received");

		return aResult;
	}

	/**
	 * Accepts only Long, Integer, Float and Double, each widened to double; any other type throws
	 * InvalidValueException.
	 */
	protected double convertToDouble(Object aDataObject) throws InvalidValueException
	{
		double aResult = 0;

		if (null != aDataObject)
		{
			if (aDataObject instanceof Long)
				aResult = new Double(((Long)aDataObject).longValue());
			else if (aDataObject instanceof Integer)
				aResult = new Double(((Integer)aDataObject).intValue());
			else if (aDataObject instanceof Float)
				aResult = new Double(((Float)aDataObject).floatValue());
			else if (aDataObject instanceof Double)
				aResult = (Double)aDataObject;
			else
				throw new InvalidValueException("convertToDouble() - Expected a Long, Integer, Float or Double value to be passed in, value type = "
						+ theDataObject.getClass());
		}
		else
			throw new InvalidValueException("MicroLinkUsageData.convertToDouble() - null value received");

		return aResult;
	}

	// Encodes an integral value; fractional bits are not applied
	protected char[] convertFromLong(long aValue, int aSize, boolean isSigned, int aFractionalBits)
	{
		return convertFromDouble(aValue, false, aSize, isSigned, aFractionalBits);
	}

	protected char[] convertFromDouble(double aValue, int aSize, boolean isSigned, int aFractionalBits)
	{
		return convertFromDouble(aValue, true, aSize, isSigned, aFractionalBits);
	}
	
	/**
	 * Encodes into aSize big-endian bytes. The sign is set aside first. The magnitude is
	 * multiplied by 2^aFractionalBits and floored only when isFractional is true, its low aSize
	 * bytes are written, and a negative value is then two's-complemented. For example, 2.5 with 4
	 * fractional bits and size 2 gives {0x00, 0x28}, and a signed -2 gives {0x00, 0x02} and then
	 * {0xFF, 0xFE}. Higher bytes are dropped, so 300 in one byte becomes 0x2C.
	 */
	private char[] convertFromDouble(double aValue, boolean isFractional, int aSize, boolean isSigned, int aFractionalBits)
	{
		char[] aResult = new char[aSize] ;
		long aWritableValue = 0;
		int aByteCount = aSize;
		boolean isNeg = false;
		if(isSigned && aValue < 0)
		{
			isNeg = true;
			aValue = -aValue;
		}
		if (0 == aFractionalBits || !isFractional)
			aWritableValue = (long)aValue;
		else
			aWritableValue = (long)Math.floor(aValue * Math.pow(2, aFractionalBits));
		
		for (int i = 0; i < aSize; i++)
		{
			aResult[i] = (char) ((aWritableValue >>> ((aByteCount - 1) * kSizeOfByte)) & kByteMask); 
			aByteCount--;
		}
		if(isNeg)
		{
			do2sCommplements(aResult);
		}
		return aResult;
	}
	
	/**
	 * Negates a big-endian byte array in place. Every byte is inverted, the bytes are assembled
	 * into a long, one is added, and the sum is split back into the same number of bytes, so the
	 * carry moves up across bytes. For example, {0x00, 0x00} inverts to {0xFF, 0xFF} and comes
	 * back as {0x00, 0x00}, because the carry out of the top byte is dropped.
	 */
	private static void do2sCommplements(char[] aData)
	{
		long aRawResult = 0;
		int aBigEndianSize = aData.length;
		for (int j = 0; j < aData.length; j++)
		{
			aData[aData.length - j - 1] = (char)(~aData[aData.length - j - 1] & kByteMask);
		}

		// NEXT, Assemble bytes
		for (int i = 0; i < aData.length; i++)
			aRawResult += (long)aData[aData.length - i - 1] << (i * kSizeOfByte);
		aRawResult ++;
		// NEXT, Disassemble bytes
		for (int i = 0; i < aData.length; i++)
		{
			aData[i] = (char) ((aRawResult  >>> ((aBigEndianSize - 1) * kSizeOfByte)) & kByteMask);
			aBigEndianSize--;
		}

		return;
	}

	/**
	 * Validates the arguments, builds a MicroLinkSetMessage, logs its bytes in hex when a debug
	 * flag is on, queues it on the engine and then blocks in wasSuccessful until the reply arrives
	 * or the timeout passes. It returns normally only when the set succeeded; a refused or failed
	 * set ends in a MicroLinkWriteException.
	 */
	protected void createAndSendSetMessage(Usage aUsage, char[] aMicrolinkValue, SlaveEngine aSlaveEngine) throws MicroLinkWriteException
	{
		if (null == aUsage)
		{
			if (M11Debug.Development)
				M11Debug.log("aUsage = null");
			if(OEMDebug.OEM) OEMDebug.log("usage");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}
		
		if (null == aMicrolinkValue)
		{
			if (M11Debug.Development)
				M11Debug.log("aMicrolinkValue = null");
			if(OEMDebug.OEM) OEMDebug.log("value");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_INVALID_VALUE_TYPE);
		}
		
		if (null == aSlaveEngine)
		{
			if (M11Debug.Development)
				M11Debug.log("SlaveEngine = null");
			if(OEMDebug.OEM) OEMDebug.log("slave");
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}
		
		try
		{
			MicroLinkSetMessage aMicroLinkSetMessage = new MicroLinkSetMessage(aUsage, aMicrolinkValue);

			if (M11Debug.Development)
			{
				StringBuffer aByteArrayString = new StringBuffer();

				for(char theChar : aMicrolinkValue)
					aByteArrayString.append("[").append(Integer.toHexString(theChar).toUpperCase()).append("]");
				
				M11Debug.log(String.format("Adding MicroLinkSetMessage, usage = %s, value = %s", aUsage.getFQUN(), aByteArrayString.toString()));
			}
			
			if(OEMDebug.OEM)
			{
				StringBuffer aByteArrayString = new StringBuffer();

				for(char theChar : aMicrolinkValue)
					aByteArrayString.append(" ").append(Integer.toHexString(theChar).toUpperCase());
				
				OEMDebug.log(aByteArrayString.toString());
			}
						
			aSlaveEngine.queueMessage(aMicroLinkSetMessage);

			boolean isSuccessful = false;

			try
			{
				// An exception while waiting is only logged; isSuccessful stays false, so the
				// failure is then classified from the extended info below.
				isSuccessful = aMicroLinkSetMessage.wasSuccessful(kuLSetTimeOut);
			}
			catch (Exception e)
			{
				if(M11Debug.Development)M11Debug.log(aUsage.getFQUN() + ": problem setting to uLink: " + e);
				if(OEMDebug.OEM)OEMDebug.log(aUsage.getFQUN() + ": " + e);
			}

			if (!isSuccessful)
			{
				Integer aExtendedCode = (Integer)aMicroLinkSetMessage.getExtendedInfo();
				
				if (aExtendedCode == null)
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
				
				// Map the extended info code of the failed set to a write error
				switch (aExtendedCode)
				{

				// Codes 0 and 1 and any value other than 2, 3 and 4 all give ERROR_UNKNOWN; only
				// 2, 3 and 4 produce a specific return code.
				case 0:
				case 1:
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);

				case 2:
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_MICROLINK_ENGINE_STOPPED);

				case 3:
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_WRITE_READ_MISMATCH);

				case 4:
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_WRITE_TIME_OUT);

				default:
					throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
				}
			}

		}
		catch (MicroLinkMessageException aMicroLinkMessageException)
		{
			// A MicroLinkMessageException from the message calls outside the inner wait is
			// reported as ERROR_UNKNOWN.
			if (M11Debug.Development)
				M11Debug.log("Could not create MicroLinkMessage, Exception: " + aMicroLinkMessageException);
			if(OEMDebug.OEM)OEMDebug.log(aMicroLinkMessageException.toString());
			
			throw new MicroLinkWriteException(MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}

		return;
	}
	
	/**
	 * Two values are equal only when both hold blobs with the same bytes, or both hold equal data
	 * objects. A blob-backed value never equals an object-backed one, even for the same number,
	 * and the subclass type is not compared.
	 */
	public boolean equals(Object aObject)
	{
		boolean isEqual = false;
		if(aObject instanceof MicroLinkUsageData)
		{
			MicroLinkUsageData aMicroLinkUsageData = (MicroLinkUsageData)aObject;
			char[] theRawBlobData = getTheRawBlobData();
			char[] theOtherRawBlobData = aMicroLinkUsageData.getTheRawBlobData(); 
			Object theDataObject = getTheDataObject();
			Object theOtherDataObject = aMicroLinkUsageData.getTheDataObject();
			
			try
			{
				if (null != theRawBlobData && null != theOtherRawBlobData)
					isEqual = Arrays.equals(theRawBlobData, theOtherRawBlobData);
				else if (null != theDataObject && null != theOtherDataObject)
					isEqual = theDataObject.equals(theOtherDataObject);
			}
			catch (Exception e)
			{
				if (M11Debug.Development)
					M11Debug.log(e);
			}
		}
		return isEqual;
	}
}
