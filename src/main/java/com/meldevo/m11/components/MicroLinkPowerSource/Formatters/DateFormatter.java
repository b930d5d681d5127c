package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
* The date formatter presents a Date as a string using a localized template.  
* 
*/ 
public class DateFormatter extends BaseResourceFormatter implements IFormatter {
	
	/**
	 * Default used when no template is found: full month name and four-digit year.
	 */
	private static final String kDefaultDateTemplate = "{0,date,MMMM yyyy}";
	
	private IDataObject theDataObject;
	
	public DateFormatter( final IDataObject anObject )
		{
			super();
			theDataObject = anObject;
			// Keys are looked up under the data object's name.
			setResourceRoot( theDataObject.getDataObjectName() );
		}

	/**
	 * Format an object.
	 * 
	 * @param	aobject				The object to format.
	 * 
	 * @return	The formatted date string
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
	 * @return	The formatted date string
	 * 
	 * @throws  FormatterException		Unable to format the object.
	 * @throws  UnsupportedLocaleException	The locale is not supported.
	 */	
	public String format( final Object aobject, final Locale aloc )
		throws FormatterException, UnsupportedLocaleException
	{
		String retVal = null;
		if( null != aobject && aobject instanceof java.util.Date)
		{	
			String strTemplate = "";
			// The data object picks the template key for this value; an empty lookup uses the
			// default.
			String value = theDataObject.getTemplateNameForValue( aobject );
			strTemplate = getTemplate( kDefaultDateTemplate, value, aloc );

			Object[] theArguments = { (Date)aobject };
			// The locale is given to MessageFormat so month names are localized.
			MessageFormat formatter = new MessageFormat( strTemplate, aloc);
			retVal = formatter.format(theArguments, new StringBuffer(), null ).toString();
			
		}
		else
		{
			throw new FormatterException();
		}

		return retVal;
	}
}
