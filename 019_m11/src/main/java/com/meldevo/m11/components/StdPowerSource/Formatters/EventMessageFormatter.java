package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message id is fixed at construction, and each format call looks it up again in the locale's
 * bundle.
 */
public class EventMessageFormatter implements IFormatter
{

	/**
	* Constructor for the EventMessageFormatter
	* @param theEventMessageId the message ID of the event
	 * 
	 */
	public EventMessageFormatter(String theEventMessageId)
	{
		this.theEventMessageId = theEventMessageId;
	}


	/**
	* formats the Event Message. This method uses the Locale.getDefault.
	* @param theEventMessageId not used; the message id given to the constructor is formatted.
	* @return the message formatted as a string.
	 */
	public String format(Object theEventMessageId)
			throws FormatterException, UnsupportedLocaleException
	{
		return format(theEventMessageId, Locale.getDefault());
	}
	
	
	/**
	 * formats the Event Message. This method uses the Locale supplied as the parameter.
	 * @param theEventMessageId not used; the message id given to the constructor is formatted.
	 * @return the EventMessage formatted as a string.
	  */
	 public String format(
		Object theEventMessageId,
		Locale theLocale)
		throws FormatterException, UnsupportedLocaleException
	{
		String theReturn = null;
		ResourceBundle theStdPowerSourceBundle = ResourceBundle.getBundle(
												   "com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
												   theLocale);
			 // The argument is ignored; a message id not in the bundle throws
			 // MissingResourceException.
			 theReturn = theStdPowerSourceBundle.getString(this.theEventMessageId);							 
		return theReturn;
	
	}

	private String theEventMessageId;
	
}
