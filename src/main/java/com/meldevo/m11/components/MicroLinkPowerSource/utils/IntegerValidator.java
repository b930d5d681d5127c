/*
 * Accepts only Integer objects and checks them inclusively against a minimum and maximum. The
 * bounds come either from the constructor or, on first use, from a range query to the device
 * translator for the object id. The query runs lazily inside validateValue and stops being
 * repeated once a two-element range has been read.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.M11Debug;

/**
 * Validator for integer type of information. Values are range checked against min and max,
 * either given to the ctor or queried from the device translator.
 */

public class IntegerValidator extends BaseValidator implements IValidator
{
	/**
	 * Stays 0..0 for the translator constructor until a query succeeds, so until then only 0
	 * passes.
	 */
	private int theMin = 0;
	private int theMax = 0;
	private IDeviceTranslator theDT;
	private ObjectId theObjectId;
	/**
	 * Set only after a usable two-element range is read. Failed or unusable queries are retried on
	 * the next validation.
	 */
	private boolean theRangeSuccessfullyQueriedFlag = false;

    public IntegerValidator(int aMin, int aMax)
	{
		theMin = aMin;
		theMax = aMax;
	}

    public IntegerValidator(IDeviceTranslator dt, ObjectId objectId)
	{
		theDT = dt;
		theObjectId = objectId;
	}

    public boolean validateValue(Object anObject)
    {
    	boolean retValue = false;
    	int value;

    	if(anObject != null)
    	{
	    	if(anObject instanceof Integer)
	    	{ 
	    		determineMinMax();
	    		value = ((Integer)anObject).intValue();
	    		// Both bounds are inclusive: with 0..100, 100 passes and 101 fails.
	    		if( !((value < theMin)||(value > theMax)))
	    			retValue = true;
	    	}
    	}
    	return(retValue);
    }
    
    private void determineMinMax()
    {
		// Integer[] and Double[] ranges are both accepted; Double bounds are truncated toward
		// zero.
		if((!theRangeSuccessfullyQueriedFlag) && (theDT != null) && (theObjectId != null))
		{
			Integer[] result = null;
			Double[] aux;
			try
			{
				Object obj = theDT.queryRange(theObjectId.toString());
				// A null result or any other range type leaves result null and the flag clear.
				if(obj instanceof Integer[])
					result = (Integer [])obj;
				else if(obj instanceof Double[])
				{
					aux = (Double[])obj;
					if(aux != null)
					{
						if(aux.length == 2)
						{
							result = new Integer[2];
							result[0] = aux[0].intValue();
							result[1] = aux[1].intValue();
						}
					}
				}
			}
			catch(Exception e) 
			{
				// The exception is only logged, and only in development builds. The bounds stay
				// unchanged.
				if(M11Debug.Development)
				{
					M11Debug.log("Exception: "+e.getMessage());
				}
			}
			if(result != null)
			{
				// Ranges of any other length are ignored, and the query is retried later.
				if(result.length == 2)
				{
					theMin = result[0].intValue();
					theMax = result[1].intValue();
					theRangeSuccessfullyQueriedFlag = true;
				}
			}    	
    	}   		
    }
}
