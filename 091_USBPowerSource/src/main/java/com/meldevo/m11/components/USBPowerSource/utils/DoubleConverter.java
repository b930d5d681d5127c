package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Returns a component-level (i.e. Double) value from a device periodic data item
 */
public class DoubleConverter extends BaseConverter implements IConverter
{

	private Integer theExponent;

	/**
	 Main constructor
	 */
	public DoubleConverter(Integer inExponent)
	{
		theExponent = inExponent;
	}

	/**
		 * Converts a value coming from the device to another value (presuambly at the
		 * component level).
		 */
	public Object convertToComponentFormat(Object inObj) 
		throws InvalidValueException
	{
		if (null == inObj ||
			!(inObj instanceof Integer))
			throw new InvalidValueException();
			
			// Device value times ten to the exponent: 1234 with exponent -2 gives 12.34.
			Double multiplier = new Double(Math.pow(10, theExponent.doubleValue()));
			
			return new Double( ((Integer)inObj).doubleValue() * multiplier.doubleValue()  );
		
	}

	/**
		 * Converts a component-level value back to the device format.
		 */
		public Object convertToDeviceFormat(Object inObj) 
			throws InvalidValueException
		{
			if (null == inObj ||
				!(inObj instanceof Double))
				throw new InvalidValueException();
				
				// Ten to the negated exponent: with exponent -2 it is 100.
				Double multiplier = new Double(Math.pow(10,  (theExponent.doubleValue() * -1)));
				
				// The Double is scaled before rounding to int, so 12.34 with exponent -2 gives 1234.
				return new Integer( (int)Math.round(((Double)inObj).doubleValue() * multiplier.doubleValue()));
	}
}
