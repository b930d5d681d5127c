/*
 * Turns the device's numeric allowed values into their string forms for the component side and
 * keeps the originals as device values, so 120 pairs with "120".
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;

public class StringValidatorConverter extends ValueValidatorConverter
{
	public StringValidatorConverter(IDeviceTranslator dt, ObjectId oid)
	{
		super(dt, oid);
	}

	public StringValidatorConverter(IDeviceTranslator dt, ObjectId oid,
		int step)
	{
		super(dt, oid);
		// Fixes the step used when the list is built from the range, unless a subclass overrides
		// updateStepValue.
		setStepValue(step);
	}

	@Override
	protected Object[] convertAllowedFormat(Object[] theAllowedValues)
	{
		String[] values = null;

		if (theAllowedValues != null)
		{
			values = new String[theAllowedValues.length];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = theAllowedValues[i].toString();
			}
		}
		return values;
	}
}
