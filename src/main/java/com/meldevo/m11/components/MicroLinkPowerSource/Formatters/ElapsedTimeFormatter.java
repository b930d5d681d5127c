package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

/**
* The elapsed time formatter presents a number of seconds as days, hours, minutes and seconds.  
* 
*/ 
public class ElapsedTimeFormatter extends BaseResourceFormatter implements IFormatter {
	
	/**
	 * Arguments are seconds, minutes, hours, days as {0} to {3}, each padded to two digits.
	 */
	private static final String kDefaultElapsedTimeTemplate = "{3,number,00}  {2,number,00}:{1,number,00}:{0,number,00}";
	
	private IDataObject theDataObject;
	
	public ElapsedTimeFormatter( final IDataObject anObject )
		{
			super();
			theDataObject = anObject;
			setResourceRoot( theDataObject.getDataObjectName() );
		}

	/**
	 * Format an object.
	 * 
	 * @param	aobject				The object to format.
	 * 
	 * @return	The formatted elapsed time string
	 * 
	 * @throws  FormatterException		Unable to format the object.
	 */	
	public String format( final Object aobject )
		throws FormatterException, UnsupportedLocaleException
	{
		return format( aobject, DataModelRegistry.getDataModel( IPCBESettings.class ).getLocale() );
	}
	
	/**
	 * Format an object.
	 * 
	 * @param	aobject				The object to format.
	 * @param	aloc				The language tag to use.
	 * 
	 * @return	The formatted elapsed time string
	 * 
	 * @throws  FormatterException		Unable to format the object.
	 * @throws  UnsupportedLocaleException	The locale is not supported.
	 */	
	public String format( final Object aobject, final Locale aloc )
		throws FormatterException, UnsupportedLocaleException
	{
		String retVal = null;
		if( null != aobject && aobject instanceof Integer )
		{	
			String value;
			
			String strTemplate = "";
			value = theDataObject.getTemplateNameForValue( aobject );
			strTemplate = getTemplate( kDefaultElapsedTimeTemplate, value, aloc );

			// E.g. 90061 s = 86400 + 3600 + 60 + 1, giving 1 day, 1 h, 1 min, 1 s.
			int AsecondsPerMinute = 60;
			int AsecondsPerHour = 60 * AsecondsPerMinute;
			int AsecondsPerDay  = 24 * AsecondsPerHour;

			// Negative input gives negative parts, since Java's % keeps the sign of the dividend.
			int day  = (Integer)aobject / AsecondsPerDay;
			int hour = ((Integer)aobject % AsecondsPerDay) / AsecondsPerHour;
			int min  = ((Integer)aobject % AsecondsPerHour) / AsecondsPerMinute;
			int sec =  (Integer)aobject % AsecondsPerMinute;

			retVal = MessageFormat.format(strTemplate, sec, min, hour, day);
			
		}
		else
		{
			throw new FormatterException();
		}
	    
		return retVal;
	}
}
