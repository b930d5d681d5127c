package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;

import java.util.Locale;

/**
 * This formatter is composed of two sub-formatters: a TranslatingFormatter 
 * and a SimpleFormatter. String values are formatted with the 
 * TranslatingFormatter.
 * 
 *
 */
public class CompositeAudibleAlarmFormatter implements IFormatter {
	
	private IFormatter theAlarmDelayFormatter;
	private IFormatter theLowBatteryFormatter;
	private static final String kLBTemplateName = "LowBatteryTemplate";
	
	/**
	 * Contructor that uses sub-formatters with default template names.
	 * 
	 * @param anObject The data object associated with this formatter.
	 */
	public CompositeAudibleAlarmFormatter( final IDataObject anObject )
	{
		theAlarmDelayFormatter = new TranslatingFormatter( anObject );
		theLowBatteryFormatter = new SimpleFormatter( anObject, kLBTemplateName );
	}
	
	/**
	 * Constructor that creates sub-formatters with specific template names.
	 * 
	 * @param anObject The data object associated with this formatter.
	 * @param lowBatteryTemplateName The template name to be used for formatting the low battery alarm setting 
	 * 
	 */
	public CompositeAudibleAlarmFormatter ( final IDataObject anObject, String lowBatteryTemplateName) {
		theAlarmDelayFormatter = new TranslatingFormatter( anObject );
		theLowBatteryFormatter = new SimpleFormatter( anObject, lowBatteryTemplateName );
	}
	
	/**
	 * Formats string to be a translated version based on local.
	 * 
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format( final Object aobject )
		throws FormatterException, UnsupportedLocaleException
	{
		// The locale comes from the IPCBESettings data model at each call.
		return format( aobject, DataModelRegistry.getDataModel( IPCBESettings.class ).getLocale() );
	}

	/**
	 * Formats the object to be a translated version of the string based on locale.
	 * 
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format( final Object aobject, final Locale aloc )
		throws FormatterException, UnsupportedLocaleException
	{
		Object aTurnOffValue = null; 
		// Non-String values go to the low battery formatter; null throws.
		if ( aobject == null )
		{
			throw new FormatterException();
		}
		if ( !(aobject instanceof String) )
		{
			return theLowBatteryFormatter.format( aobject, aloc );
		}
	
		// Strings are formatted by the alarm delay formatter.
		
		return theAlarmDelayFormatter.format( aobject, aloc );
	}

}
