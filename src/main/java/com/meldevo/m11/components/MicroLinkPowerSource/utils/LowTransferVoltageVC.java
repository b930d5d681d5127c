/*
 * Builds the allowed-value list for this object id from the range the device translator reports,
 * ordered from high down to low because every step chosen here is negative. Device readings not in
 * the list convert to the nearest allowed value not above them, and updateData rebuilds the list.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

public class LowTransferVoltageVC extends StringValidatorConverter
{
	private static final int kMaxAllowedValuesListSize = 20;
	private IDeviceTranslator theDT = null;
	private ObjectId theOID = null;

	public LowTransferVoltageVC(IDeviceTranslator dt, ObjectId oid)
	{
		super(dt, oid);
		theDT = dt;
		theOID = oid;
	}

	@Override
	protected void updateStepValue(int low, int high)
	{
		int range = high - low;

		// Change step if list becomes too large
		int step = -1;

		// Widths up to 25 step by 1, up to 50 by 2, and up to 100 by 4. Wider ranges divide by
		// their largest divisor from 20 down, so a width of 120 gives step 6 and 21 values.
		if (range <= 25)
			step = -1;
		else if (range <= 50)
			step = -2;
		else if (range > 100)
		{
			for (int i = kMaxAllowedValuesListSize; i > 0; i--)
			{
				if (range % i == 0)
				{
					step = -(range / i);
					break;
				}
			}
		}
		else
			step = -4;

		setStepValue(step);
	}

	@Override
	synchronized protected void initValuesMap()
	{
		clearValueArrays();

		if (theDT == null || theOID == null)
			return;

		try
		{
			// The range is read as Doubles and truncated to int. A failed cast or query leaves the
			// list cleared.
			Double[] range = (Double[]) theDT.queryRange(theOID.toString());
			if (range != null && range.length == 2)
			{
				int low = range[0].intValue();
				int high = range[1].intValue();
				if (M11Debug.Development)
				{
					M11Debug.log("min " + low + " max " + high);
				}

				updateStepValue(low, high);
				updateAllowedValues(low, high);
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(e);
			}
		}
	}

	@Override
	public Object convertToComponentFormat(IUsageData object)
		throws InvalidValueException
	{
		Object value = null;

		if (object == null)
			throw (new InvalidValueException("object null"));

		try
		{
			value = super.convertToComponentFormat(object);
		}
		catch (Exception e)
		{
			// fall back to the nearest smaller allowed value
			value = getSmallConvertedValue(object);
			if (M11Debug.Development)
			{
				M11Debug.log(e.getMessage() + " - chosen value = " + value);
			}
		}

		return (value);
	}

	public void updateData()
	{
		initValuesMap();
	}
}
