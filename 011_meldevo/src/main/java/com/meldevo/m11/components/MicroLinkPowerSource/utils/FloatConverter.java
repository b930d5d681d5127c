package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.debug.M11Debug;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Scales raw device integers by 10^exponent for display and reverses the scaling when writing.
 */
public class FloatConverter extends BaseConverter implements IConverter
{
    // after data conversion to component data format we can transform the data into a display format.
    // we use for this an "exponent" value: the device value is scaled by 10^exponent.
    //
    private Integer theExponent = null;

    public FloatConverter( Integer exponent )
    {
        theExponent = exponent;
    }

    /**
     * The device value is now converting to
     * the component UI format -  Float
     *
     * @param value usage data holding a Float or a Long
     * @return Float
     * @throws InvalidValueException
     */
    public Object convertToComponentFormat(IUsageData value) throws InvalidValueException
    {

        if (null == value)
            throw new InvalidValueException("Null Object");

        // Float data is only rounded and is not scaled; only Long data gets the exponent applied.
        if (value.toFloat() != null)
            return convertFloatFormat(value.toFloat()); // try to format the float
        else
        {
            if (value.toLong() != null)
            {
                // apply exponent
                Float mydata = new Float(value.toLong().floatValue());
                // For example, exponent -1 turns device value 2305 into 230.5.
                Double exponentValue = new Double(Math.pow(10, theExponent.doubleValue()));
                return new Float(mydata.floatValue() * exponentValue.floatValue());
            }
            else
                throw new InvalidValueException("Invalid data type " + value.toString());
        }
    }

    /**
     * The UI format is converting to the device format - Integer
     * @param value Float
     * @return Integer
     * @throws InvalidValueException
     */
    public Object convertToDeviceFormat(Object value) throws InvalidValueException
    {
        Object bridgeinstance = null;

        if ( (null == value) || !(value instanceof Float))
            throw new InvalidValueException();

        // revert the exponent
        Double exponentValue = new Double(Math.pow(10, (theExponent.doubleValue())*(-1)));
        bridgeinstance =  new Integer((int) Math.round(((Float) value).doubleValue() * exponentValue.doubleValue()));

        return bridgeinstance;
    }


    /**
     * Format the float according to the locale used, truncating it to
     * one or two decimals depending on the exponent.
     *
     * @param convertValue - a Float value to be formatted
     * @return the formatted value
     */
    private Float convertFloatFormat(Float convertValue)
    {
        Float floatValue = new Float(0.0f);

        // setup for either 1 or two decimal precision
        DecimalFormat df = null;
        String pattern = null;

        // An exponent of 2 or more in magnitude keeps two decimals; otherwise one is kept.
        if (Math.abs(theExponent.intValue()) >= 2)
            pattern = "###.##";     // 2 decimal precision
        else
            pattern = "###.#";      // 1 decimal precision

        // and get the Locale
        Locale loc = Locale.getDefault();
        // The cast depends on the default locale returning a DecimalFormat. Format and parse use
        // the same locale, so the decimal separator round-trips.
        df = (DecimalFormat) NumberFormat.getNumberInstance(loc);

        df.applyPattern(pattern);
        String floatValueString = df.format(convertValue);

        // re-set the new truncated value
        try
        {
            // On a parse failure the method returns 0.0.
            Number newfloatValue = df.parse(floatValueString);
            floatValue = newfloatValue.floatValue();
        }
        catch (ParseException e)
        {
            if (M11Debug.Development)
                M11Debug.log(e.getMessage());
        }

        if (M11Debug.Development)
            M11Debug.log(loc.toString() + ": formatting " + convertValue + " to " + floatValue);

        return floatValue;
    }
}
