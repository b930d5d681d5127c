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
			
			// The product is computed in floating point and rounded, so a negative exponent
			// scales the value down.
			Double multiplier = new Double(Math.pow(10, theExponent.doubleValue()));
			
			// With exponent 2, the value 7 becomes 700; the product can overflow int.
			return new Integer( (int) Math.round(((Integer)inObj).intValue() * multiplier.doubleValue())  );
		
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
				
				// Exponent -2 gives a multiplier of 100, and exponent 2 gives 0.01; the product is
				// rounded.
				Double multiplier = new Double(Math.pow(10,  (theExponent.doubleValue() * -1)));
				
				return new Integer( (int) Math.round(((Integer)inObj).intValue() * multiplier.doubleValue())  );
	}
}
