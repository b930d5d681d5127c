/*
 * Converts whole-number time values between a component unit and a device unit, each one of
 * seconds, minutes or hours, by scaling through seconds-per-unit with integer arithmetic.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

public class TimeConverter extends BaseConverter implements IConverter {
	public static final int kSeconds = 0;
	public static final int kMinutes = 1;
	public static final int kHours = 2;
	
	/**
	 * Seconds per unit, indexed by the unit constants, so the constructor arguments must be one of
	 * those constants.
	 */
	private static final int[] kConvertFactor = { 1, 60, 3600 };
	
	private int theCompUnit = kSeconds;
	private int theDevUnit = kMinutes;
	
	public TimeConverter( int theCompUnit_, int theDevUnit_ )
	{
		theCompUnit = theCompUnit_;
		theDevUnit = theDevUnit_;
	}

	public Object convertToComponentFormat( Object value )
						throws InvalidValueException
	{
		if ( value != null && value instanceof Integer )
		{
			// With device minutes and component seconds, 5 becomes 5 * 60 / 1 = 300.
			int time = ((Integer)value).intValue() * kConvertFactor[theDevUnit] / 
				kConvertFactor[theCompUnit];
			return ( new Integer( time ) );
		}
		
		throw( new InvalidValueException() );
	}

	public Object convertToDeviceFormat( Object value )
						throws InvalidValueException
	{
		if ( value != null && value instanceof Integer )
		{
			// Integer division truncates, so 90 component seconds become 90 * 1 / 60 = 1 device
			// minute.
			int time = ((Integer)value).intValue() * kConvertFactor[theCompUnit] / 
				kConvertFactor[theDevUnit];
			return ( new Integer( time ) );
		}
		
		throw( new InvalidValueException() );
			
	}

}
