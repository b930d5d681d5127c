package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Returns a component-level (i.e. Integer) value from a device periodic data item
 */
public class IntegerConverter extends BaseConverter implements IConverter
{

	private Integer theExponent;

	/**
	 Main constructor
	 */
	public IntegerConverter(Integer inExponent)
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
			
			// The multiplier is truncated to int, so a negative exponent gives 0 and every result
			// becomes 0.
			Double multiplier = new Double(Math.pow(10, theExponent.doubleValue()));
			
			// With exponent 2, the value 7 becomes 700; the product can overflow int.
			return new Integer( ((Integer)inObj).intValue() * multiplier.intValue()  );
		
	}

	/**
		 * Converts a component-level value back to the device format.
		 */
		public Object convertToDeviceFormat(Object inObj) 
			throws InvalidValueException
		{
			if (null == inObj ||
				!(inObj instanceof Integer))
				throw new InvalidValueException();
				
				// Only a negative exponent gives a nonzero multiplier here: exponent -2 gives 100,
				// and exponent 2 gives 0.
				Double multiplier = new Double(Math.pow(10,  (theExponent.doubleValue() * -1)));
				
				return new Integer( ((Integer)inObj).intValue() * multiplier.intValue()  );
	}
}
