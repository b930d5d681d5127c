/*
 * Accepts an Integer within an inclusive range, fixed at construction or fetched once from the
 * device translator's queryRange for an object id. Both Integer[] and Double[] answers are taken.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.M11Debug;

public class IntegerValidator extends BaseValidator implements IValidator
	{

	private int theMax = 0;
	private int theMin = 0;
	private IDeviceTranslator theDT = null;
	private ObjectId theObjectId = null;
	private boolean theRangeSuccessfullyQueriedFlag = false;


	public IntegerValidator(int min, int max)
	{
		theMax = max;
		theMin = min;
	}

	public IntegerValidator(IDeviceTranslator dt, ObjectId oid)
	{
		theDT = dt;
		theObjectId = oid;
	}
	
	/**
	 * Checks if the value is valid
	 * @return true if minimum value <= value <= maximum value
	 */
	public boolean validateValue( Object value )
	{
		boolean validFlag = false;
		if ( (value != null) && (value instanceof Integer) )
		{
			// Each call retries the query until a two-element range has been stored; before that
			// the bounds are 0 to 0.
			determineMinMax();
			int theInt = ((Integer) value).intValue();
			if ((theInt >= theMin) && (theInt <= theMax))
				validFlag = true;
		}


		return validFlag;
	}

	private void determineMinMax()
	{
		Integer[] values = null;
		if ( (!theRangeSuccessfullyQueriedFlag) &&
			(theDT!=null) && (theObjectId!=null))
			{
			try
				{
				Object o = theDT.queryRange(theObjectId.toString());
				if (o instanceof Integer[])
					values = (Integer[]) o;
				else if (o instanceof Double[])
					 {
					Double[] d = (Double[]) o;
					if ((d != null) && (d.length == 2))
					{
						values = new Integer[2];
						// intValue truncates toward zero, so a range of 2.9 to 10.7 becomes 2 to
						// 10.
						values[0] = d[0].intValue();
						values[1] = d[1].intValue();
					}
				 }
				}
				catch( Exception e )
				{
				if( M11Debug.Development )
					M11Debug.log( "Exception: " + e.getMessage() );
				}
			// An Integer[] of any other length, or a null answer, leaves the bounds unchanged.
			if ((values != null) && (values.length == 2))
				{
				theMin = values[0];
				theMax = values[1];
				theRangeSuccessfullyQueriedFlag = true;
				}
			}
	}

}
