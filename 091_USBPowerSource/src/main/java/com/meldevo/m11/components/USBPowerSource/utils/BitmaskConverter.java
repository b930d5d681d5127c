package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
	Utility class that maps the bits of a device property to a boolean value,
	optionally passed through an additional IConverter.
 */
public class BitmaskConverter extends BaseConverter implements IConverter
{
	private int theBitmask = 0;
	private IConverter theCompVC = null;

	/**
		Main constructor
	 */
	public BitmaskConverter(int inBitmask)
	{
		theBitmask = inBitmask;
	}

	/**
		Construtor that adds an additional converter
	 */
	public BitmaskConverter(
		int inBitmask, Object[] inComponentValues, Object[] inDeviceValues)
	{
		this(inBitmask);

		theCompVC = new ValueConverter(inComponentValues, inDeviceValues);
	}

	/**
		Extract the bitmask value as a component Boolean value
	 */
	public Object convertToComponentFormat(Object inObj)
		throws InvalidValueException
	{
		if (inObj != null && inObj instanceof Integer)
		{
			Object returnObj = Boolean.FALSE;

			int valueInput = ((Integer)inObj).intValue();
			
			// The whole mask must be set, so a mask of 0x06 is true for 0x07 or 0x06 but false for
			// 0x04.
			if ( (valueInput & theBitmask) == theBitmask )
			{
				returnObj = Boolean.TRUE;
			}

			// The extra converter maps the extracted Boolean onto a component value, so with one
			// set the result need not be a Boolean.
			if (theCompVC != null)
			{
				returnObj = theCompVC.convertToComponentFormat(returnObj);
			}

			return returnObj;
		}

		throw new InvalidValueException();
	}

	public Object convertToDeviceFormat(Object inObj)
		throws InvalidValueException
	{
		// Runs first so that a component value is mapped back to a Boolean before the Boolean
		// check below.
		if (theCompVC != null)
			inObj = theCompVC.convertToDeviceFormat(inObj);

		if (inObj != null && inObj instanceof Boolean)
		{
			// True writes the mask bits alone, so other bits of the property are written as zero.
			Integer returnInt = (((Boolean)inObj).booleanValue()) ?
				new Integer(theBitmask) : new Integer(0);
				
			return returnInt;
		}

		throw new InvalidValueException();
	}
}
