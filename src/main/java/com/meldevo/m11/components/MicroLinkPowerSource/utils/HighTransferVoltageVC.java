package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

/*
 * Devised to generate the values for the allowed value for the High Transfer Voltages.
 * This table would be generated based on the step value i.e. the difference between two successive allowed values
 */
public class HighTransferVoltageVC extends StringValidatorConverter
{
    private IDeviceTranslator theDT;
    private ObjectId theOID;
    private final static int  kMaxAllowedValuesListSize = 20;

    public HighTransferVoltageVC(IDeviceTranslator aDeviceTranslator, ObjectId aHighTransferVoltageOID)
    {
    	super(aDeviceTranslator, aHighTransferVoltageOID);  // to support all the other features, inherited from the validator converter
        theDT = aDeviceTranslator;
        theOID = aHighTransferVoltageOID;
    }

    /*
     * the conditional update of the step value.
     */

    protected void updateStepValue(int anIntegerMinValue, int anIntegerMaxValue)  // overrides string validator convertor
    {
        int stepValue = 1;
    	int theDiff = anIntegerMaxValue - anIntegerMinValue;
    	// The thresholds are inclusive: a difference of 25 gives step 1, 26..50 gives step 2 and
    	// 51..100 gives step 4.
    	if(theDiff <= 25)
    		stepValue = 1;
    	else if(theDiff <= 50)
    		stepValue = 2;
    	else if(theDiff <= 100)
    		stepValue = 4;
    	else
    	{
	        // Above 100, the largest divisor i of the difference between 1 and 20 is used, giving
	        // the step diff/i. Example: diff 120 gives step 6 and 21 values; a prime such as 101
	        // gives step 101.
	        for(int i = kMaxAllowedValuesListSize; i > 0; i--)
	        {
	            if(theDiff % i == 0)
	            {
	                stepValue = theDiff/i;
	                break;
	            }
	        }
    	}
    	setStepValue(stepValue);
    }

	protected synchronized void initValuesMap()
	{
		// Clears any previous values first, so a missing translator or OID, or a failed query,
		// leaves the allowed list empty.
		clearValueArrays();
		if(theDT == null || theOID == null)
			return;

		try
		{
			Double[] result = (Double[])theDT.queryRange(theOID.toString());

			if(result != null)
			{
				if(result.length == 2)
				{
					int min = result[0].intValue();
					int max = result[1].intValue();
					if(M11Debug.Development)
					  M11Debug.log("min "+min+" max "+max);
					// The step must be set before updateAllowedValues builds the list from it.
					updateStepValue(min, max);
					updateAllowedValues(min, max);
				}
			}
		}
		catch(Exception e)
		{
			if(M11Debug.Development)
			 M11Debug.log(e);
		}
	}

	public Object convertToComponentFormat(IUsageData anObject) throws InvalidValueException
	{
		Object ret = null;
		if(anObject != null)
		{
			try
			{
				ret = super.convertToComponentFormat(anObject);
			}
			catch(Exception e)
			{
				// When the exact value is not allowed, falls back to the nearest larger allowed
				// value instead of failing.
				ret = getLargeConvertedValue(anObject);
				if(M11Debug.Development)
				 M11Debug.log(e.getMessage()+" - chosen value = "+ret);
			}
		}
		else
		{
			throw new InvalidValueException("object null");
		}
		return ret;
	}

	/**
	 * Rebuilds the list from the current device range.
	 */
	public void updateData()
		{
			initValuesMap();
		}
}
