/*
 * Turns a device Integer into its decimal String for the component, and parses a component String
 * back into an Integer, reporting bad input as InvalidValueException.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 Converter for int-to-string and string-to-int conversions.
 */
public class IntStringConverter
	extends BaseConverter
	implements IConverter
{

public Object convertToComponentFormat(Object inObj) 
	throws InvalidValueException
{
	if (inObj == null || !(inObj instanceof Integer))
		throw new InvalidValueException();

	String str = inObj.toString();
	return str;
}

public Object convertToDeviceFormat(Object inObj) 
	throws InvalidValueException
{
	Integer returnInt = null;
	if (inObj == null || !(inObj instanceof String))
		throw new InvalidValueException();

	try
	{
		// Parses decimal with an optional sign; text such as "4.2", " 42" or a value beyond int
		// range throws NumberFormatException, rethrown with its message.
		returnInt = new Integer((String)inObj);
	}
	catch (NumberFormatException nfe)
	{
		throw new InvalidValueException(nfe.getMessage());
	}

	return returnInt;
}
}
