/*
 * Replaces the device's allowed values with letter codes chosen by count alone, pairing them by
 * index with the device values.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;

public class SensitivityVC extends ValueValidatorConverter
{
	//
	// Private static values
	//
	private static String[] cAutoNoValues =
	{
		"L",
		"M",
		"H"
	};
	private static String[] cAutoYesValues =
	{
		"L",
		"M",
		"H",
		"A"
	};

	public SensitivityVC(IDeviceTranslator dt, ObjectId oid)
	{
		super(dt, oid);
	}

	@Override
	protected Object[] convertAllowedFormat(Object[] theAllowedValues)
	{

		String[] retValue = null;

		// Three values map to the three-letter set and four to the set with the extra code. Any
		// other count, or null, gives null.
		if (theAllowedValues != null)
		{
			if (theAllowedValues.length == 3)
			{
				retValue = cAutoNoValues;
			}
			else if (theAllowedValues.length == 4)
			{
				retValue = cAutoYesValues;
			}
		}

		return retValue;
	}
}
