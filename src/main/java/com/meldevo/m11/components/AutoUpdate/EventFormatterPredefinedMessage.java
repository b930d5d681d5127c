package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * This class is specific to the AutoUpdate component events.
 **/

public class EventFormatterPredefinedMessage extends BaseFormatter implements IFormatter
{
	//---------- Private Variables ----------
	String theMessage;
	
	/**
	 * Kept private so no instance exists without a message.
	 */
	private EventFormatterPredefinedMessage()
	{
	}
	
	public EventFormatterPredefinedMessage(final String _message)
	{
		theMessage = _message;
	}

	/**
	 * Format an Object into a String.
	 * Uses the default Locale.
	 * @param _object The Object to be formatted.
	 * @return The String representation of the Object.
	 * @exception FormatterException
	 * @exception UnsupportedLocaleException
	 **/
	public String format(Object _object) throws FormatterException, UnsupportedLocaleException
	{
		return this.format(_object, Locale.getDefault());
	}

	/**
	 * Format an Object into a String.
	 * @param _object The Object to be formatted.
	 * @param _locale The Locale to be used when formatting the event.
	 * @return The message String.
	 * @exception FormatterException
	 * @exception UnsupportedLocaleException
	 **/
	public String format(Object _object, Locale _locale) throws FormatterException, UnsupportedLocaleException
	{
	    // The argument and locale are ignored; only the fixed message is returned, and a null
	    // message is an error.
	    if( theMessage == null )
	        throw new FormatterException(1);
	   
	    return theMessage;

	}

}
