package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;

/**
 * The class converts time values between the Devices that work at different time
 * scales, for example Device working on hours and M11 working on minutes
 * All conversion is done internally and only integer values are used.
 * Default time M11 works at is seconds, and will be used if unspecified
 */

public class TimeConverter extends BaseConverter implements IConverter
{
	/**
	 * These constants index kConvertFactor, so only 0, 1 and 2 are valid. Any other unit throws
	 * ArrayIndexOutOfBoundsException when converting.
	 */
	public static final int kSeconds = 0;
	public static final int kMinutes = 1;
	public static final int kHours   = 2;
	
	private static final int[] kConvertFactor={1,60,60*60};
	
	private int theCompUnit = kSeconds;
	private int theDevUnit = kMinutes;
	
	/**
	 * The constructor for this class
	 * @param aCompUnit the unit in which the coverter should be used
	 * @param aDevUnit the unit on which the device works
	 */
	public TimeConverter(int aCompUnit, int aDevUnit)
	{
		theCompUnit = aCompUnit;
		theDevUnit = aDevUnit;
	}
	
	/**
	 * This method converts a value in device format to a value in component
	 * format
	 * @param	deviceValue	 device value
	 * @return	result		 Integer value in component units
	 * @throws	InvalidValueException
	 */
	public Object convertToComponentFormat(IUsageData deviceValue) throws InvalidValueException
	{
		int tVal = 0;
		
		if(null == deviceValue)
		{
			throw new InvalidValueException();
		}
	    // The integer form is preferred. The string form is parsed only when no integer is
	    // available.
	    if (deviceValue.toInteger() != null)
	    {
		    tVal = (deviceValue.toInteger()).intValue();
	    }
	    else if (deviceValue.toString() == null)
	    {
			throw new InvalidValueException("Invalid data type " + deviceValue.toString());
		}
		else
		{			
			try 
			{
				Integer val= new Integer(deviceValue.toString());
				tVal = val.intValue();
			}
			catch(NumberFormatException e)
			{
				throw new InvalidValueException("NumberFormatException " 
						+ deviceValue.toString() + ", " + e.toString());
			}
		}
		
		// The value is multiplied before the integer division, so the result truncates toward zero
		// and large values can overflow int. For example, 2 hours to seconds gives 7200, and 90
		// seconds to minutes gives 1.
		tVal = (int)(tVal * kConvertFactor[theDevUnit] / kConvertFactor[theCompUnit]); 

		return new Integer(tVal);
	}
	
	/**
	 * This method converts a value in component format to a value in device 
	 * format
	 * @param	componentValue		  Value in component format
	 * @return	Integer		 value in device format
	 * @throws	InvalidValueException
	 */
	public Object convertToDeviceFormat(Object componentValue) throws InvalidValueException
	{
		if(componentValue == null || !(componentValue instanceof Integer))
		{
			throw new InvalidValueException();
		}
		else
		{
			// the conversion
			int tVal;
			tVal = ((Integer)componentValue).intValue(); 
			
			// This is the same truncation the other way: 150 seconds to a minutes device gives 2.
			tVal = (int)(tVal * kConvertFactor[theCompUnit] / kConvertFactor[theDevUnit]); 
			return new Integer(tVal);
		}
	}
}
