/*
 * Converts between the device's integer date encoding and java.util.Date, handing each direction
 * to DataObjectUtils; this class only checks the input type and boxes the result.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

import java.util.Date;

/**
 * Converts between the device's integer date format and Date objects.
 */
public class DateConverter extends BaseConverter implements IConverter
{
public Object convertToComponentFormat(Object inValue) 
	throws InvalidValueException
{
	// A null input fails the instanceof test too, so it raises InvalidValueException rather than
	// reaching DataObjectUtils.
	if (!(inValue instanceof Integer))
		throw new InvalidValueException();

	return DataObjectUtils.makeDateFromUSB(((Integer)inValue).intValue());
}
public Object convertToDeviceFormat(Object inValue) 
	throws InvalidValueException
{
	if (!(inValue instanceof Date))
		throw new InvalidValueException();

	return new Integer(DataObjectUtils.makeDateIntoUSB((Date)inValue));
}
}
