package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

/*
 * Valid values validator and converter for ObjectId "qqq" 
 *
 */
public class HighTransferVoltageVC extends StringValidatorConverter
{
    private IDeviceTranslator     theDT;
    private ObjectId              theOID;
    
    private static final int kMaxAllowedValuesListSize = 20;

    public HighTransferVoltageVC( IDeviceTranslator dt, ObjectId oid )
    {
        super(dt,oid);
        theDT = dt;
        theOID = oid;
    }

    /**
     * Picks a step so the list holds about kMaxAllowedValuesListSize entries. Ranges up to 25 use
     * step 1, up to 50 step 2, and up to 100 step 4.
     */
    protected void updateStepValue(int min, int max)
    {
        int range = max - min;
        // determine how many values we need.  Shoot for a max of the kMaxAllowedValuesListSize
        int step = 1;

        if (range <= kMaxAllowedValuesListSize+5)
            step=1;
        else
        {
            if (range<=50)
                step=2;
            else
            {
                if (range<=100)
                    step=4;
                else
                {
                    // we need to compute the step size based on range and the allowed list size
                    for(int i=kMaxAllowedValuesListSize; i>0; i--)
                    {
                        if ((range % i)==0)
                        {
                            step = range /i;
                            break;
                        }
                    }
                }
            }
        }
        // The step must be set before updateAllowedValues builds the list.
        setStepValue(step);
    }

    /**
     * Sets up the allowed values list.  For the "qqq" item in the Transfers page of the UI, we
     * query the range from the device as min and max.  From that, we compute a step value to
     * produce a range of allowed values that most likely included the defaults.
     */
    protected synchronized void initValuesMap()
    {
        int min = 0, max = 0;

        // The old values are cleared first, so a failed query leaves an empty list rather than
        // stale values.
        clearValueArrays();

        if( theDT != null && theOID != null)
        {
            Double[] values = null;
            try
            {
                values = (Double[]) theDT.queryRange( theOID.toString() );

                if (values != null && values.length == 2)
                {
                    min = values[0].intValue();
                    max = values[1].intValue();
                    if( M11Debug.Development )
                        M11Debug.log( "min " + min + " max " + max);
                    // compute the new step
                    updateStepValue(min,max);
                    // update the allowed values list
                    updateAllowedValues(min, max);
                }
            }
            catch( Exception e )
            {
                if( M11Debug.Development )
                    M11Debug.log( e );
            }
        }
    }

    /**
     * The device value is now converting to
     * the component UI format
     *
     */
    public Object convertToComponentFormat(IUsageData value) throws InvalidValueException
    {		
        Object conversionValue = null;

        if (value == null)
            throw new InvalidValueException("object null");

        // if we have trouble with allowed values then fall back to the
        // large converted value for the device value
        try
        {
            conversionValue = super.convertToComponentFormat(value);
        }
        catch (Exception e)
        {
            // A device value outside the allowed list falls back to the nearest larger allowed
            // value instead of failing.
            conversionValue = getLargeConvertedValue(value);
            if (M11Debug.Development)
                M11Debug.log(e.getMessage() + " - chosen value = " + conversionValue);
        }
        return conversionValue;
    }

    /**
     * Queries the range from the device again and rebuilds the list.
     */
    public void updateData()
    {
        initValuesMap();
    }
}
