package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.util.ArrayList;

/**
 * Translates the battery charge (%) the serial UPS needs before it turns its output back on,
 * a setting it steps through; its allowed values go to the outlet group.
 */
public class MinimumReturnCapacityTranslator extends EnumTranslator
{
	public MinimumReturnCapacityTranslator(String theUpslinkCmd)
	{
		super(theUpslinkCmd);
	}

	@Override
	protected void setAllowedValues(ArrayList<Integer> allowedValues, ISwitchedOutletGroup switchedOutletGroup)
	{
		if (null != switchedOutletGroup)
		{
			switchedOutletGroup.setAllowedMinimumReturnSettings(allowedValues);
			isMinMaxFromUPS = true;
		}
	}
}
