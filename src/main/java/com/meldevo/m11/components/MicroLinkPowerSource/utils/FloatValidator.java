/*
 * Accepts only Float values inside an inclusive range. With the device constructor, the range
 * starts at 0 to 0. determineMinMax asks the device on each validation until a two-element reply
 * is stored, and that range is then kept for the object's life.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.M11Debug;

/**
 * Validator for Float type of information. Values are range checked against min and max,
 * either given to the ctor or queried from the device translator.
 */
public class FloatValidator extends BaseValidator implements IValidator
{
	private float theMax = 0;
	private float theMin = 0;
	private IDeviceTranslator theDT;
	private ObjectId theObjectId;
	private boolean theRangeSuccessfullyQueriedFlag = false;
	
	public FloatValidator(float aMin, float aMax)
	{
		theMax = aMax;
		theMin = aMin;
	}

	public FloatValidator(IDeviceTranslator dt, ObjectId objectId)
	{
		theObjectId = objectId;
		theDT = dt;
	}
	public boolean validateValue(Object anObject)
    {
    	boolean retValue = false;
		float value;

    	if(anObject != null)
    	{
	    	if(anObject instanceof Float)
	    	{
	    		determineMinMax();
	    		value = ((Float)anObject).floatValue();
	    		// Bounds are inclusive: with range 0 to 10, both 0 and 10 pass.
	    		if(!((value < theMin)||(value > theMax)))
	    			retValue = true;
	    		else
	    		{
	    		   if(M11Debug.Critical)
	    		   M11Debug.log("FloatValidator - discarding "+Float.toString(value)+":"+theMin+":"+theMax);
	    		}
	
	    	}
    	}
    	return(retValue);
    }
    
    private void determineMinMax()
    {
		// A failed query, a null reply or one of another length leaves the flag false, so the next
		// validation asks again.
		if((!theRangeSuccessfullyQueriedFlag) && (theDT != null)  && (theObjectId != null))
		{
			Double[] result = null;
			try
			{
				// Any exception, including a reply that is not a Double array, is swallowed and
				// leaves result null.
				result = (Double[])theDT.queryRange(theObjectId.toString());
			}
			catch(Exception e)
			{}    	
			if(result != null)
			{
				if(result.length == 2)
				{
					theMin = result[0].floatValue();
					theMax = result[1].floatValue();
					theRangeSuccessfullyQueriedFlag = true;
				}
			}    	
    	}   		
    }
}
