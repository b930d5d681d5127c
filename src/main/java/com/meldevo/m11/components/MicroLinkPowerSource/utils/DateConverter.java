/*
 * Maps a device day count to a Date and back, counting from 1 January 2000. Component format takes
 * the count as an Integer or as a numeric string and adds it to that start date. Device format
 * accepts only a Date and hands the count to DataObjectUtils.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateConverter extends BaseConverter implements IConverter {	
	
    /** return a Date object for amount  of days since 1/1/2000*/
	public Object convertToComponentFormat(IUsageData object) throws InvalidValueException {
		if (null == object)
		{
			throw new InvalidValueException("Null Object");
		}
		Integer numberOfDays;
		// The Integer form is preferred; the string is parsed only when toInteger returns null.
		if(object.toInteger() != null)
			numberOfDays = object.toInteger();
		else if(object.toString() != null)
		{
			try
			{
				numberOfDays = Integer.valueOf(object.toString());
			}
			catch(NumberFormatException e)
			{
				throw new InvalidValueException("NumberFormatException "+object.toString()+", "+e.toString(), e);
			}
		}
		else
		{
			throw new InvalidValueException("Invalid data type "+object.toString());
		}

		// A count of 366 gives 1 January 2001 because 2000 is a leap year, and a negative count
		// goes back before 2000; the calendar uses the default time zone.
		GregorianCalendar temp = new GregorianCalendar( 2000, Calendar.JANUARY, 1 );
		temp.add( Calendar.DATE, numberOfDays );
		return temp.getTime();
	}

    /** expects a Date object and return an Integer for amount  of days since 1/1/2000*/
	public Object convertToDeviceFormat(Object object) throws InvalidValueException 
	{
		if(object instanceof Date) 
		{
			return DataObjectUtils.daysSince1Jan2000((Date) object);
		} 
		else 
		{
			throw new InvalidValueException();
		} 
	}
	
}
