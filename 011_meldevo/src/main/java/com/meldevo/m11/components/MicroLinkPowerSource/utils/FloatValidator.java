/*
 * Accepts a Float only if it lies within an inclusive min–max range, fixed at construction or read
 * lazily from the device translator's queryRange for an object id. The range is cached once a
 * two-element answer arrives; until then each validation queries again, and the bounds stay 0 to
 * 0.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.M11Debug;

public class FloatValidator extends BaseValidator implements IValidator
{

    private IDeviceTranslator theDT = null;
    private ObjectId theObjectId = null;
    private float theMax = 0;
    private float theMin = 0;
    private boolean theRangeSuccessfullyQueriedFlag = false;

    public FloatValidator( float min, float max )
    {
        theMax = max;
        theMin = min;
    }

    public FloatValidator( IDeviceTranslator dt, ObjectId oid )
    {
        theObjectId = oid;
        theDT = dt;
    }

    /**
	 * Checks if the value is valid
	 * @return true if minimum value <= value <= maximum value
	 */
    public boolean validateValue(Object value)
    {
        boolean validFlag = false;
        // Anything other than a Float, such as a Double or Integer, is rejected without querying
        // the range.
        if ( (value!=null) && (value instanceof Float) )
        {
            determineMinMax();

            float theFloat = ((Float) value).floatValue();
            if ((theFloat < theMin) || (theFloat > theMax))
            {
                if (M11Debug.Critical)
                    M11Debug.log( "FloatValidator - discarding " + Float.toString(theFloat) + ":" + theMin + ":" + theMax);
                validFlag = false;
            }
            else
                validFlag = true;
        }
        return validFlag;
    }

    private void determineMinMax()
    {
        Double[] values = null;
        if ( (!theRangeSuccessfullyQueriedFlag) &&
                (theDT!=null) && (theObjectId!=null))
        {
            try
            {
                // Any answer that is not a Double[] throws here and is swallowed, leaving the
                // bounds as they were.
                values = (Double[]) theDT.queryRange( theObjectId.toString() );
            }
            catch( Exception e )
            {
                // do nothing
            }
            if ((values != null) && (values.length == 2))
            {
                theMin = values[0].floatValue();
                theMax = values[1].floatValue();
                // Set only on success, so a failed query is retried on the next validation.
                theRangeSuccessfullyQueriedFlag = true;
            }
        }
    }
}
