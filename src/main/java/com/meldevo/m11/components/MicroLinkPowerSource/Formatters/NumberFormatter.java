/*
 * Turns Integer, Float or numeric String values into locale-specific text using MessageFormat
 * templates found under the data object's name, with a built-in pattern passed as the default. The
 * one-argument format reads the locale from the settings data model and hands off to the
 * two-argument form. Strings are parsed first, to Integer when DataObjectUtils.isNumericString
 * accepts them and otherwise to Float when they hold a valid dotted decimal.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

public class NumberFormatter extends BaseResourceFormatter implements IFormatter
{
	private IDataObject theDataObject;
	
	// default formatting templates
	private static final String kDefaultFloatTemplate = "{0,number,####0.###}";
	/**
	 * Rounds to a whole number and uses locale grouping, so 12345 becomes "12,345" in an English
	 * locale.
	 */
	private static final String kDefaultIntegerTemplate = "{0,number,integer}";
	
	/**
	 * Creates a number formatter.
	 * @param theDataObject
	 */
	public NumberFormatter(IDataObject theDataObject)
	{
		this.theDataObject = theDataObject;
		setResourceRoot(this.theDataObject.getDataObjectName());
	}
	
	/**
	 * Formats the given value using the configured locale.
	 * 
	 *  {@link IFormatter#format(Object value) format}
	 */
	public String format(Object value) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		return(format(value, DataModelRegistry.getDataModel(IPCBESettings.class).getLocale()));
	}

	/**
	 *  {@link IFormatter#format(Object) format}
	 */
	public String format(Object value, Locale locale) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		String result;
		
		// Null, and any type other than String, Integer or Float (for example Double or Long),
		// fails here with the no-argument FormatterException.
		if ((null == value)||((!(value instanceof String))&&((!(value instanceof Integer))&&(!(value instanceof Float)))))
			throw new com.meldevo.m11.arch.FormatterException();
		
		// The data object picks the template key from the value itself, so different values can
		// map to different resource entries.
		String templateKey = theDataObject.getTemplateNameForValue(value);
		String template;
		
		if (value instanceof Float)
		{
			template = getTemplate(kDefaultFloatTemplate, templateKey, locale);
			result = new MessageFormat(template, locale).format(new Object[] {value});
		}
		else
			if (value instanceof Integer)
			{
				template = getTemplate(kDefaultIntegerTemplate, templateKey, locale);
				result = new MessageFormat(template, locale).format(new Object[] {value});
			}
			else
			{
				String str = (String)value;
				if (DataObjectUtils.isNumericString(str))
				{
					template = getTemplate(kDefaultIntegerTemplate, templateKey, locale);
					// A string that passes the numeric check but exceeds int range makes this
					// constructor throw NumberFormatException rather than FormatterException.
					value = (new Integer(str));
					result = new MessageFormat(template, locale).format(new Object[] {value});
				}
				else
				{
					int dotIndex = str.indexOf('.');
					// A string with no dot, or one that isDecimalString rejects for that dot
					// position, throws FormatterException(1), which is distinct from the type
					// error above.
					if ((-1 == dotIndex)||(!DataObjectUtils.isDecimalString(str, dotIndex)))
						throw new com.meldevo.m11.arch.FormatterException(1);
					
					template = getTemplate(kDefaultFloatTemplate, templateKey, locale);
					// Parsing into a Float keeps only about seven significant digits before the
					// template rounds to three decimals.
					value = (new Float(str));
					result = new MessageFormat(template, locale).format(new Object[] {value});
				}
			}
		
		return(result);
	}

}
