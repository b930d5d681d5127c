package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Returns a component-level (i.e. Float) value from a device periodic data item
 */
public class FloatConverter extends BaseConverter implements IConverter
{

	private Integer theExponent;

	/**
	 Main constructor
	 */
	public FloatConverter(Integer inExponent)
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
			
			// Device value times ten to the exponent: 215 with exponent -1 gives 21.5.
			Double multiplier = new Double(Math.pow(10, theExponent.doubleValue()));
			
			return new Float( ((Integer)inObj).floatValue() * multiplier.floatValue()  );
		
	}

	/**
		 * Converts a component-level value back to the device format.
		 */
		public Object convertToDeviceFormat(Object inObj) 
			throws InvalidValueException
		{
			if (null == inObj ||
				!(inObj instanceof Float))
				throw new InvalidValueException();
				
				// The multiplier is ten to the negated exponent: 10 for exponent -1, 0.1 for
				// exponent 1.
				Double multiplier = new Double(Math.pow(10,  (theExponent.doubleValue() * -1)));
				
				// The Float is scaled first and then rounded, so 21.5 with exponent -1 gives 215.
				return new Integer( (int) Math.round(((Float)inObj).doubleValue() * multiplier.doubleValue()));
	}
}
