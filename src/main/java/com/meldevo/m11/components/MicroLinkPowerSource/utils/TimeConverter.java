package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;

/**
 * Converts whole-number times between the component unit and the device unit. Both units must be
 * kSeconds, kMinutes or kHours, because they index kConvertFactor.
 */
public class TimeConverter extends BaseConverter implements IConverter
{
	// public static constants
	public static final int kSeconds = 0;
	public static final int kMinutes = 1;
	public static final int kHours = 2;
	// private vars
	private static final int[] kConvertFactor =
	{
		1, // to seconds
		60, // to minutes
		3600
	}; // to hours
	private int theCompUnit = 0;
	private int theDevUnit = 1;

	// constructor
	public TimeConverter(int componentUnit, int deviceUnit)
	{
		super();
		theCompUnit = componentUnit;
		theDevUnit = deviceUnit;
	}

	// IConvertor
	public Object convertToComponentFormat(IUsageData object)
		throws InvalidValueException
	{
		int deviceValue = 0;

		if (null == object)
		{
			throw new InvalidValueException();
		}
		// check for valid object
		if (object.toInteger() != null)
		{
			deviceValue = object.toInteger();
		}
		else if (object.toString() != null)
		{
			try
			{
				// need throw exception if failed
				deviceValue = Integer.valueOf(object.toString());
			}
			catch (java.lang.NumberFormatException e)
			{
				throw new InvalidValueException("NumberFormatException "
					+ object.toString() + ", " + e.toString());
			}
		}
		else
		{
			throw new InvalidValueException("Invalid data type "
				+ object.toString());
		}
		// convert and return device value as component value
		return (deviceValue * kConvertFactor[theDevUnit] / kConvertFactor[theCompUnit]);
	}

	public Object convertToDeviceFormat(Object object)
		throws InvalidValueException
	{
		int deviceValue = 0;

		if (object == null || !(object instanceof Integer))
		{
			throw new InvalidValueException();
		}
		// convert to device units
		deviceValue = ((Integer) object).intValue() * kConvertFactor[theCompUnit] / kConvertFactor[theDevUnit];
		// return object if ok
		return deviceValue;
	}
}
