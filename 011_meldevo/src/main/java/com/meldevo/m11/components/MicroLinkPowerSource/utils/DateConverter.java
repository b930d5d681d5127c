package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Converts between a device day count since 1 Jan 2000 and a Date.
 */
public class DateConverter extends BaseConverter implements IConverter
{
    /**
     * The device value (days since 1 Jan 2000) is now converting to
     * the component UI format -  Date
     *
     */
    public Object convertToComponentFormat(IUsageData value) throws InvalidValueException
    {
        if (null == value)
            throw new InvalidValueException("Null Object");

        int val;
        // The values from the device should be Int type
        if(value.toInteger() != null)
            val = value.toInteger().intValue();
        else
        {               
            if ( value.toString() == null )
                throw new InvalidValueException("Invalid data type " + value.toString() );
            try
            {                            
                val = new Integer(value.toString()).intValue();
            }
            catch (NumberFormatException e)
            {               
                InvalidValueException ne = new InvalidValueException(
                        "NumberFormatException " + value.toString() + ", " + e.toString(), e);
                throw ne;
            }
        }

        // The UI accepts Date, construct a Date value based on the day count now
        Calendar cal = new GregorianCalendar(2000, Calendar.JANUARY, 1);
        cal.add(Calendar.DATE, val);
        return cal.getTime();
    }

    /**
     * The UI format is converting to the device format
     *
     */
    public Object convertToDeviceFormat(Object value) throws InvalidValueException
     {

         // A null value fails this instanceof check and is rejected.
         if( !(value instanceof Date) )
             throw new InvalidValueException();

         return DataObjectUtils.daysSince1Jan2000((Date) value);

     }
}
