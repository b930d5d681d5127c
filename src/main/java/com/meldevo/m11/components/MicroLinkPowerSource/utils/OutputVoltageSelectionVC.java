/*
 * Lists allowed values in ascending order from the device range, stepping by 5 when the low end is
 * at most 150 and by 10 otherwise.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;

public class OutputVoltageSelectionVC extends StringValidatorConverter
{
	public OutputVoltageSelectionVC(IDeviceTranslator dt, ObjectId oid)
	{
		super(dt, oid);
	}

	@Override
	protected void updateStepValue(int low, int high)
	{
		if (low <= 150)
		{
			setStepValue(5);
		}
		else
		{
			setStepValue(10);
		}
	}
}
