/*
 * Builds the allowed low transfer voltages from the min/max range the device translator reports,
 * and converts device readings against them. updateData rebuilds the list: initValuesMap queries
 * the range, updateStepValue picks a negative step from its width, and updateAllowedValues fills
 * the values. A reading that matches none of them is snapped with getSmallConvertedValue.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

public class LowTransferVoltageVC extends StringValidatorConverter
{
	/**
	 * Kept here as well because initValuesMap needs both to query the range.
	 */
	private IDeviceTranslator theDT; 
	private ObjectId theOID;
	/**
	 * Caps the divisor search for wide ranges, so such a list ends up with at most 21 values.
	 */
	private static final int    kMaxAllowedValuesListSize = 20;
	/**
	 * The constructor
	 * 
	 * @param aDT Device Translator
	 * @param OID Object Id
	 */
	public LowTransferVoltageVC(IDeviceTranslator aDT, ObjectId OID)
	{
		super(aDT,OID);
		this.theDT = aDT;
		this.theOID =OID;
	}
	
	/**
	 * Picks the step from the range width: up to 25 gives -1, up to 50 gives -2, up to 100 gives
	 * -4. Wider ranges use the largest divisor of the range from 20 down; range 150 skips 20 to
	 * 16, takes 15, so the step is -10 and the list has 16 values.
	 */
	protected void updateStepValue(int aMinValue, int aMaxValue)
	{
		int stepValue = -1;
		int tRange = aMaxValue - aMinValue;
		
		if (tRange <= 25)
		{
			stepValue = -1;
		}
		else if (tRange <= 50)
		{
			stepValue = -2;
		}
		else if (tRange <= 100)
		{
			stepValue = -4;
		}
		else
		{
			// use the largest divisor of the range that keeps the list size bounded
			for (int i = kMaxAllowedValuesListSize; i > 0; i--)
			{
				if((tRange % i) == 0)
				{
					stepValue = -(tRange / i);
					// Forces the loop to end once the first divisor is found.
					i = 0;
				}
			}
		}
		
		setStepValue(stepValue);
	}
	
	protected synchronized void initValuesMap()
	{
		clearValueArrays();
		if ((theDT != null)&&(theOID != null))
		{
			try
			{
				// Here the range arrives as Double[]; a failed cast or query is only logged and
				// leaves the arrays cleared.
				Double[] tRange = (Double[]) theDT.queryRange(theOID.toString());
				
				if ((tRange != null) && (tRange.length == 2))
				{
					int min = tRange[0].intValue();
					int max = tRange[1].intValue();
					
					if (M11Debug.Development)M11Debug.log("min " +min + " max " + max);
					updateStepValue(min, max);
					updateAllowedValues(min, max);
				}
			}
			catch(Exception e)
			{
				if (M11Debug.Development) M11Debug.log(e);
			}
		}
		
	}
	
	public Object convertToComponentFormat(IUsageData object) throws InvalidValueException
	{
		Object theValue = null;
		
		if(object == null)throw new InvalidValueException("object null");
		
		try
		{
			theValue = super.convertToComponentFormat(object);
		}
		catch(Exception e)
		{
			// An unmatched reading falls back to the nearest allowed value at or below it instead
			// of failing.
			theValue = getSmallConvertedValue(object);
			if (M11Debug.Development) M11Debug.log(e.getMessage() + " - chosen value = " + theValue);
		}
		return theValue;
	}
	
	
	public void updateData()
	{
		initValuesMap();
	}
}
