package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;

import java.util.Locale;
import java.util.Vector;

/**
 * Description:  This class is specific to the AutoUpdate component events.
 **/

public class AutoUpdateEventFormatter extends BaseFormatter implements IFormatter
{
	//---------- Private Variables ----------
	private static IFormatter theOnlyEventFormatter = new AutoUpdateEventFormatter();
	/**
	 * Bundle base name passed to ResourceBundle.getBundle; keys inside are the event's object id
	 * followed by a suffix.
	 */
	private static final String kResourceBundle = "com.meldevo.m11.components.AutoUpdate.Resources.AutoUpdateEvent";

	// Do not allow direct construction.  We will use the singleton pattern.
	private AutoUpdateEventFormatter()
	{
		// Runs once, from the static field, so every caller shares this bundle setting.
		this.setResourceBundle(kResourceBundle);
	}

	/**
	 * Get the Event Formatter.  Uses the Singleton pattern.
	 **/
	public static IFormatter getEventFormatter()
	{
		return theOnlyEventFormatter;
	}

	/**
	 * Format a Message object into a String.
	 * Uses the default Locale.
	 * @param _object The Object to be formatted.
	 * @return The message String.
	 * @exception FormatterException
	 * @exception UnsupportedLocaleException
	 **/
	public String format(Object _object) throws FormatterException, UnsupportedLocaleException
	{
		return this.format(_object, Locale.getDefault());
	}

	/**
	 * Format a Message object into a String.
	 * @param _object The Object to be formatted.
	 * @param _locale The Locale to be used when formatting the event.
	 * @return The message String.
	 * @exception FormatterException
	 * @exception UnsupportedLocaleException
	 **/
	public String format(Object _object, Locale _locale) throws FormatterException, UnsupportedLocaleException
	{
		//---------- Verify That We Have An Object Of The Expected Class ----------
		if( !(_object instanceof Event) )
		{
			// Anything that is not an Event is rejected before the cast below.
			throw new FormatterException(1);
		}

		//---------- Cast the Object ----------
		Event theEvent =  (Event)_object;

		//---------- Create The Format Data Object ----------
		Boolean active = new Boolean(theEvent.isActive());
	
		//---------- Set the Resource Root ----------
		this.setResourceRoot(theEvent.getObjectId().toString());

		//---------- Create Accumulator For Replacement Values ----------
		Vector args = new Vector();
		// Looks up the key "<oid>.true" or "<oid>.false"; a missing key gives an empty string,
		// which then fills the template slot.
		args.addElement(this.lookupValue(active.toString(),_locale));

		//---------- Perform Replacement And Return Result ----------
		return this.getFormattedString(args, _locale);
	}
}
