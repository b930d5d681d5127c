package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;

import java.util.Locale;

/**
 * Formats the status of an alarm event into a translated string representation.
 *
 */
public class EventFormatter extends BaseEventFormatter implements IFormatter
{
	/**
	 * Shared single instance; the constructor is private.
	 */
	private static IFormatter theOnlyEventFormatter = new EventFormatter();

	/**
	 * Private constructor for singleton creation.
	 */
	private EventFormatter()
	{
    }
	
	public static IFormatter getEventFormatter()
	{
		return theOnlyEventFormatter;
	}
	
	/**
	 * Format an object.
	 * 
	 * @param	aobject				The object to format.
	 * 
	 * @return	The formatted object.
	 * 
	 * @throws  FormatterException	Unable to format the object.
	 * @throws  UnsupportedLocaleException	The locale is not supported.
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
	 * @return	The formatted object.
	 * 
	 * @throws  FormatterException	Unable to format the object.
	 * @throws  UnsupportedLocaleException	The locale is not supported.
	 */	
	public String format( final Object aobject, final Locale aloc )
		throws FormatterException, UnsupportedLocaleException
	{
	
		String retValue = "";
		
		if( aobject instanceof Event )
		{
			Event event = (Event)aobject;
			
			Boolean is_active = event.isActive();
			
			// The root is reset on the shared instance for each event and used under the same lock.
			synchronized( this )
			{
				setResourceRoot( event.getObjectId().toString() );
			
				// Key is "true" or "false" under the event's object id.
				retValue = lookupValue( is_active.toString(), aloc );
			}
			
			// With no translation found, the raw object id is shown.
			if( retValue.equals( "" ) )
			{ // fall back value
				retValue = event.getObjectId().toString();
			}
		}
		else
		{
			// Any non-Event, null included, is rejected.
			throw new FormatterException( 1 );
		}
		
		return retValue;
	}
}
