package com.meldevo.components.MicrolinkSlave.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.lib.microlink.MicroLinkMessageException;
import com.meldevo.lib.microlink.MicroLinkSetMessage;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class encapsulating uLink blob data or a data object, with helpers for converting between raw
 * big-endian values and numbers and for writing values to the device.
 */
public abstract class MicroLinkUsageData implements IUsageData
{
	//$JL-LOGGER$
	private static final Logger theLogger = LogManager.getLogger(MicroLinkUsageData.class);

	/**
	 * Exactly one of the raw blob or the data object is set, depending on which constructor was
	 * used.
	 */
	private char[] theRawBlobData;

	private Object theDataObject;

	protected char[] getTheRawBlobData()
	{
		return theRawBlobData;
	}

	protected Object getTheDataObject()
	{
		return theDataObject;
	}

	private static final int kSizeOfByte = 8;

	private static final int kSignedBit = 128;
	
	private static final int kByteMask = 0xFF;

	private static final String DEFAULT_STRING_ON_ERROR = "n/a";
	
	/*
     * this integer holds the timeout for uLinkSet requests. it's static because it can be read once and used for all
     * instances of MicroLinkUsageData
     */
    private static int theuLSetTimeOut = 2;
    
    /*
     * set to true when the timeout for uLinkSet messages has been read from the ini
     */
    private static boolean isTimeoutInitialised = false;

	public MicroLinkUsageData(char[] aBlobData)
	{
		theRawBlobData = aBlobData;
	    initialiseTimeout();
	}

	public MicroLinkUsageData(Object aDataObject)
	{
		theDataObject = aDataObject;
	    initialiseTimeout();
	}
	/**
	 * Reads the write timeout from the settings once and stores it in the static field shared by all instances of
	 * this class
	 */
	private void initialiseTimeout()
	{
	    // The flag is not synchronized, so concurrent first constructions may read the settings
	    // more than once; the result is the same value.
	    if (!isTimeoutInitialised)
        {
            IPCBESettings theDataModel = DataModelRegistry.getDataModel(IPCBESettings.class);
            // Assertions are usually disabled, so a missing settings model would surface as a
            // NullPointerException on the next line.
            assert (null != theDataModel);
            try
            {
                theuLSetTimeOut = theDataModel.getWriteTimeout();
            }
            catch (StorageEntryException ex)
            {
                theLogger.info("Problem getting timeout from ini, using non OEM default");
            }
            theLogger.info("write timeout initialised: {}", theuLSetTimeOut);
            // Set even after a read failure, so the default is kept for the life of the class and
            // never retried.
            isTimeoutInitialised = true;
        }
	}
	
	@Override
	public boolean isDataPresent()
	{
		boolean returnValue = false;

		if ((theRawBlobData != null) || (theDataObject != null))
		{
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Used to get this blob as a java.util.Date.
	 * 
	 * @return a java.util.Date object. This could return null.
	 */
	@Override
	public Date toDate()
	{
		return null;
	}

	/**
	 * Used to get this blob as a Float.
	 * 
	 * @return a java.lang.Float object. This could return null.
	 */
	@Override
	public Float toFloat()
	{
		return null;
	}

	/**
	 * Used to get this blob as an Integer.
	 * 
	 * @return a java.lang.Integer object. This could return null.
	 */
	@Override
	public Integer toInteger()
	{
		return null;
	}

	/**
	 * Used to get this blob as a Long.
	 * 
	 * @return a java.lang.Long object. This could return null.
	 */
	@Override
	public Long toLong()
	{
		return null;
	}

	/**
	 * Used to get this blob as a String. The base implementation simply returns 'n/a'.
	 * 
	 * @return a java.lang.String object.
	 */
	@Override
	public String toString()
	{
		return DEFAULT_STRING_ON_ERROR;
	}
	
	
	/**
	 * Validates the parameters for writing data to the microLink device. Derived classes perform the actual write.
	 * 
	 * @param aUsageDescriptor
	 *                  - Descriptor of the usage; the usage must not be read-only.
	 * 
	 * @param aUsage
	 *                  - Concrete object that will completely describe the
	 *                  information required to construct a microlink usage
	 *                  frame.
	 * 
	 * @param slaveEngine
	 *                  - The SlaveEngine class that is responsible for
	 *                  queuing messages for send to the microLink physical devices.
	 * 
	 * @throws MicroLinkWriteException
	 * 
	 */
	 public void writeMicroLinkData(IUsageDescriptor aUsageDescriptor, Usage aUsage, SlaveEngine slaveEngine) throws MicroLinkWriteException, InvalidValueException
	 {
	 	//Test parameters and log if necessary
	 	//Usage can only be written if:
	 	// - aUsage is not null
	 	// - aUsageDescriptor is not null and its usage is 'writeable'
	 	// - aSlaveEngine is not null
	 	
	 	if (aUsage == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("aUsage = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
	 		throw mwe;
	 	}
	 	if (aUsageDescriptor == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("aUsageDescriptor = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
	 		
	 		throw mwe;
	 	}
	 	if (slaveEngine == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("SlaveEngine = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
	 		throw mwe;
	 	}
	 	// Compared on the string "readOnly"; a descriptor with null access throws
	 	// NullPointerException here. Subclasses must call this before doing the real write.
	 	if(aUsageDescriptor.getAccess().equals("readOnly"))
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("Usage is read-only");
	 		}
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_READ_ONLY);
	 		throw mwe;
	 	}
	 }

	//
	// Helper methods
	//

	/**
	 * Converts the specified data value to a long.
	 * 
	 * @param	value		the raw value of the data
	 * @param	signed	true = signed, false = unsigned
	 * @param	binPoint	the location of the binary point (0 if it's already a normal integer)
	 * @return	a <code>long</code> value representing the supplied value
	 */
	protected long convertToLong(char[] value, boolean signed, int binPoint) throws InvalidValueException
	{
		if(value != null)
		{
			// Truncates toward zero, so fractional fixed-point values lose their fraction.
			return (long)convertToDouble(value, signed, binPoint);
		}
		
		//$JL-EXC$
		throw new InvalidValueException("MicroLinkUsageData.convertToLong() - null value received");		
	}

	/**
	 * Converts the specified data value to a long.
	 * 
	 * @return	a <code>long</code> value representing the supplied value
	 */
	protected long convertToLong(Object value) throws InvalidValueException
	{
		return (long)convertToDouble(value);
	}
	
	/**
	 * Converts the specified data value to a String. If it's a numeric value, then
	 * that's converted to a string. If it's already a string, then no conversion
	 * takes place, and the string is returned.
	 * 
	 * @return	a <code>String</code> value representing the supplied value
	 */
	protected String convertToString(Object value) throws InvalidValueException
	{
		String returnString = null;
		
		if(value != null)
		{
			if(value instanceof String)
			{
				returnString =  (String)value;
			}
			else
			{			
				Double doubleValue = convertToDouble(value);				
				// convertToDouble returns a primitive, so NaN can only come from a Double or Float
				// NaN input.
				if(!doubleValue.isNaN())
				{
					returnString =  doubleValue.toString();					
				}
				else
				{
					//Throw exception - Double not valid
					throw new InvalidValueException("MicroLinkUsageData.convertToString() - NaN");
				}	
			}
		}
		else
		{
			//$JL-EXC$
			throw new InvalidValueException("MicroLinkUsageData.convertToString() - null value received");
		}
		return returnString;
	}
	
	/**
	 * Converts the specified char array into a double representation of its value. 
	 * 
	 * @return	a <code>double</code> value representing the supplied value
	 */
	public static double convertToDouble(char[] value, boolean signed, int binPoint) throws InvalidValueException
	{
		double returnValue = 0;

		if(value != null)
		{
			// copy the array so we don't mess with the microlinkUsage values
			char[] valueCopy = new char[value.length];
			// The copy keeps the two's complement step from changing the caller's array, which may
			// be the usage's own data.
			System.arraycopy(value, 0, valueCopy, 0, value.length);
			long dataValue = 0;

			//determine if the signed bit is set in the very first byte.  The sign bit is the MSB.
			boolean isNegative = false;
			// The sign is read from the first byte because data is big-endian; an empty array
			// throws ArrayIndexOutOfBoundsException here.
			if( signed && (value[0] & kSignedBit) == kSignedBit )
			{
				//take the two's complement to get the magnitude of the negative value
				isNegative = true;
				do2sCommplements(valueCopy);
			}

			for(int i = 0; i < valueCopy.length; i++) 
			{
				// Big-endian assembly: the last element is least significant. For example {0x01,
				// 0x02} gives 0x0102 = 258. Arrays longer than 8 bytes overflow the long.
				dataValue += (long)valueCopy[valueCopy.length - i - 1] << (i * kSizeOfByte);
			}
			if(binPoint == 0)
			{
				returnValue = dataValue;
			}
			else
			{
				// Fixed-point scaling, e.g. raw 0x0180 (384) with binPoint 8 gives 1.5.
				double diver = dataValue / Math.pow(2,binPoint);
				returnValue = diver;
			}

			if (isNegative)
			{
				// The negation comes after scaling so the magnitude is scaled as a positive
				// number, e.g. 0xFE80 signed, binPoint 8, gives -1.5.
				returnValue = -returnValue;
			}
		}
		else
		{
			//$JL-EXC$
			throw new InvalidValueException("MicroLinkUsageData.convertToDouble() - null value received");
		}
		return returnValue;
	}

	/**
	 * Converts the specified data value to a double.
	 * 
	 * @return	a <code>double</code> value representing the supplied value
	 */
	protected double convertToDouble(Object value) throws InvalidValueException
	{
		double doubleValue = 0.0;
		
		if(value != null)
		{
			if(value instanceof Long)
			{
				doubleValue = Double.valueOf(((Long)value).longValue());
			}
			else if(value instanceof Integer)
			{
				doubleValue = Double.valueOf(((Integer)value).intValue());
			}
			else if(value instanceof Float)
			{
				doubleValue = Double.valueOf(((Float)value).floatValue());
			}
			else if(value instanceof Double)
			{
				doubleValue = ((Double)value).doubleValue();
			}
			else
			{
				//Throw invalid value type exception
				//$JL-EXC$
				throw new InvalidValueException("convertToDouble() - Expected a Long, Integer, Float or Double value to be passed in, value type = " + value.getClass());
			}			
		}
		else
		{
			//$JL-EXC$
			throw new InvalidValueException("MicroLinkUsageData.convertToDouble() - null value received");
		}
		return doubleValue;
	}
	/**
	 * Converts the specified <code>long</code> value into an <code>char[]</code> of 
	 * the required length representing the supplied value.  MicroLink data is always big-endian.
	 * 
	 * @param	value		a <code>long</code> value to be converted to an <code>char[]</code> array
	 * @param	length		the required length of the character array
	 * @param	signed	true = signed, false = unsigned
	 * @param	binPoint	the location of the binary point (0 if it's already an integer)
	 * @return	an <code>char[]</code> array containing a big-endian representation of the current value
	 */
	protected char[] convertFromLong(long value, int length, boolean signed, int binPoint)
	{
		// Passes scaled=false, so a long is written as-is even when binPoint is nonzero, unlike
		// convertFromDouble.
		return convertFromDouble(value,false, length, signed, binPoint);
	}

	/**
	 * Converts the specified <code>double</code> value into an <code>char[]</code> of 
	 * the required length representing the supplied value.  MicroLink data is always big-endian.
	 * 
	 * @param	value		a <code>double</code> value to be converted to an <code>char[]</code> array
	 * @param	length		the required length of the character array
	 * @param	signed	true = signed, false = unsigned
	 * @param	binPoint	the location of the binary point (0 if it's already an integer)
	 * @return	an <code>char[]</code> array containing a big-endian representation of the current value
	 */
	protected char[] convertFromDouble(double value, int length, boolean signed, int binPoint)
	{
		return convertFromDouble(value, true, length, signed, binPoint);
	}
	
	/**
	 * Converts the specified <code>double</code> value into an <code>char[]</code> of 
	 * the required length representing the supplied value.  MicroLink data is always big-endian.
	 * 
	 * @param	value		a <code>double</code> value to be converted to an <code>char[]</code> array
	 * @param	scaled	if scaled is true the value is multiplied by 2^binPoint
	 * @param	length		the required length of the character array
	 * @param	signed	true = signed, false = unsigned
	 * @param	binPoint	the location of the binary point (0 if it's already an integer)
	 * @return	an <code>char[]</code> array containing a big-endian representation of the current value
	 */
	private char[] convertFromDouble(double value, boolean scaled, int length, boolean signed, int binPoint)
	{
		char[] returnArray = new char[length];
		boolean isNegative = false;
		int offset = length;
		long valueToConvert = 0;
		
		if(signed)
		{
			// When unsigned, a negative value is not negated; the cast and masking keep its low
			// bytes of the two's complement long.
			if(value < 0)
			{
				value = -value;
				isNegative = true;
			}
		}
		if(binPoint == 0 || !scaled)
		{
			valueToConvert = (long)value;
		}
		else
		{
			// floor, not rounding, so 1.999 with binPoint 8 becomes 511 (0x01FF), not 512.
			valueToConvert = (long)Math.floor(value * Math.pow(2,binPoint));
		}
		
		for (int index = 0; index < length; index++, offset--) 
		{
			// Writes the low 'length' bytes most-significant first; higher bits that do not fit
			// are silently dropped.
			returnArray[index] = 
				 (char)((valueToConvert >>> ((offset-1) * kSizeOfByte)) & kByteMask);
		}
		
		if(isNegative)
		{
			// Negates in place to restore the sign after encoding the magnitude, e.g. 1.5 becomes
			// 0x0180 and then 0xFE80 for length 2.
			do2sCommplements(returnArray);
		}
		return returnArray;
	}
	/**
	 * This method reworks the input char array to give the 2s complement of the input values.
	 * 
	 * @param pChar the char array containing the value realised in two's complements when finished
	 */
	private static void do2sCommplements(char[] pChar)
	{
		long dataValue = 0;
		int originalLength = pChar.length;
		
		for (int index = 0; index < pChar.length; index++) 
		{
			 // Each byte is inverted in the original character array.
			pChar[pChar.length - index - 1] = (char) (~pChar[pChar.length - index - 1] & kByteMask);
		}
		
		for (int index = 0; index < pChar.length; index++) 
		{
			//Taking the inverted value and storing it in a temp.
			dataValue += (long) pChar[pChar.length - index - 1] << (index * kSizeOfByte);
		}

		// add one to the temp
		dataValue++;
		
		// Set the array to the inverted value plus one
		for (int index = 0; index < pChar.length; index++) 
		{
			pChar[index] = (char) ((dataValue >>> ((originalLength - 1) * kSizeOfByte)) & kByteMask);
			originalLength--;
		}
	}
	
	/**
	 * This method sends a Set message to the SlaveEngine queue and handles any error information
	 * if the message is unsuccessful.
	 * 
	 * @param aUsage - the usage to write to
	 * @param aMicrolinkValue	- value to be written to the device
	 * @param slaveEngine - SlaveEngine instance executing this thread
	 * @throws MicroLinkWriteException - exception thrown in case of an error when sending the message.
	 */
	protected void createAndSendSetMessage(Usage aUsage, char[] aMicrolinkValue, SlaveEngine slaveEngine) throws MicroLinkWriteException
	{
	 	//Test parameters and log if necessary
	 	if (aUsage == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("aUsage = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
	 		throw mwe;
	 	}
	 	if (aMicrolinkValue == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("aMicrolinkValue = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_INVALID_VALUE_TYPE);
	 		
	 		throw mwe;
	 	}
	 	if (slaveEngine == null)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("SlaveEngine = null");
	 		}
	 		
	 		MicroLinkWriteException mwe = new MicroLinkWriteException(
	 				MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
	 		throw mwe;
	 	}
	 	
	 	try 
	 	{
			// MicroLinkMessageException from construction is mapped below to ERROR_UNKNOWN; the
			// write exceptions thrown inside this try are not caught by it.
			MicroLinkSetMessage aMicroLinkMessage = new MicroLinkSetMessage(aUsage, aMicrolinkValue);
			if(theLogger.isDebugEnabled())
			{
				StringBuffer sb = new StringBuffer();
				for(char val : aMicrolinkValue)
				{
					sb.append("[").append(Integer.toHexString(val).toUpperCase()).append("]");
				}
				theLogger.debug(String.format("Adding MicroLinkSetMessage, usage = %s, value = %s", aUsage.getFQUN(), sb.toString()));
			}
			slaveEngine.queueMessage(aMicroLinkMessage);
			
			// wait up to the configured timeout for a successful message
			boolean setResult = false;
			try
            {
			    theLogger.info("Timeout set to: " + theuLSetTimeOut);
			    // Blocks up to the shared timeout; any exception while waiting is logged at debug
			    // level and treated as a failed set.
			    setResult = aMicroLinkMessage.wasSuccessful(theuLSetTimeOut);
            }
            catch (Exception ex)
            {
                // $JL-FINEST$
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug(aUsage.getFQUN() + ": problem setting to uLink: " +ex);
                }
            }
			
			
			if(!setResult)
			{
				//Successful flag was false, therefore an error has occurred.  Pass this back as an exception.
				Integer value = (Integer)aMicroLinkMessage.getExtendedInfo();
				if(value == null)
				{
					//ExtendedInfo is null, return a generic error code
					//$JL-EXC$
					throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
				}
				else
				{
					// Codes 0 and 1 and any unlisted value map to ERROR_UNKNOWN; only 2, 3 and 4
					// get specific return codes.
					switch(value)
					{
						case 0:
						case 1:
						{
							//Generic error.
							//$JL-EXC$
							throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
						}
						case 2:
						{
							//Message was unable to be sent because the engine was stopped.
							//$JL-EXC$
							throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_MICROLINK_ENGINE_STOPPED);
						}
						case 3:
						{
							//The value being written didn't match the value being read back from the device.
							//$JL-EXC$
							throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_WRITE_READ_MISMATCH);
						}
						case 4:
						{
							//The write timed out.
							//$JL-EXC$
							throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_WRITE_TIME_OUT);
						}
						default:
						{
							//$JL-EXC$
							throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
						}
					}
				}
			}
		}
	 	catch(MicroLinkMessageException e)
	 	{
	 		if(theLogger.isDebugEnabled())
	 		{
	 			theLogger.debug("Could not create MicroLinkMessage, Exception: " + e);
	 		}
	 		
	 		//$JL-EXC$
	 		throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
		}	
	}
	
	/**
	 * Checks if two MicroLinkUsageData objects are equal.
	 * The raw data is compared if both objects have it, otherwise the data objects are compared if both have one.
	 * In all other cases the objects are not equal.
	 * 
	 * @param aOtherMicroLinkUsageData The object on the RHS
	 */
	@Override
	public boolean equals(Object aOtherMicroLinkUsageData)
	{
		boolean isEqual = false;
		if (aOtherMicroLinkUsageData instanceof MicroLinkUsageData)
		{
			MicroLinkUsageData theOtherMicroLinkUsageData = (MicroLinkUsageData) aOtherMicroLinkUsageData;

			char[] theRawData = getTheRawBlobData();
			char[] theOtherRawData = theOtherMicroLinkUsageData.getTheRawBlobData();
			Object theData = getTheDataObject();
			Object theOtherData = theOtherMicroLinkUsageData.getTheDataObject();

			try
			{
				// Raw data has priority: if both sides hold raw data, the data objects are never
				// compared, and mixed or empty pairs are unequal. hashCode is not overridden to
				// match.
				if (null != theRawData && null != theOtherRawData)
				{
					isEqual = Arrays.equals(theRawData, theOtherRawData);
				}
				else if (null != theData && null != theOtherData)
				{
					isEqual = theData.equals(theOtherData);
				}

			}
			catch (Exception anException)
			{
				// Exception here for unlikely null pointer exceptions etc, but must not crash out for complex usage data objects
				if(theLogger.isDebugEnabled())
				{
					theLogger.debug(anException);
				}				
			}
		}

		return isEqual;
	}
	
}
