package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class MonitoringStartedMessageFormatter implements IFormatter
{
	/**
	 * Constructor for the MonitoringStartedMessageFormatter
	 * @param theEventMessageId the id of the Event that needs to be formatted with the Product Version
	 * @param theProductVersion the product version number
	 * 
	 */
	public MonitoringStartedMessageFormatter(String theEventMessageId, String theProductVersion)
	{
		this.theEventMessageId = theEventMessageId;
		// A null version is replaced with "?", so format never inserts null.
		if(theProductVersion != null)
		{
			this.theProductVersion = theProductVersion;
		}
		else
		{
			this.theProductVersion = kUnknownProductVersion;
		}// else
		
	}// MonitoringStartedMessageFormatter


	/**
	* formats the Event message. This method uses the Locale.getDefault.
	* @param theProductVersion not used; the values given to the constructor are formatted.
	* @return the event message with the product version filled in.
	 */
	public String format(Object theProductVersion)
			throws FormatterException, UnsupportedLocaleException
	{
		return format(theProductVersion, Locale.getDefault());
	}
	
	
	/**
	 * formats the Event Message. This method uses the Locale supplied as the parameter.
	 * The first brace-delimited placeholder in the message is replaced by the product version.
	 * @param theNotUsed not used.
	 * @return the event message with the product version filled in.
	  */
	 public String format(
		Object theNotUsed,
		Locale theLocale)
		throws FormatterException, UnsupportedLocaleException
	{
		String theFormattedEventMessage = null;

		ResourceBundle theStdPowerSourceBundle = ResourceBundle.getBundle(
													"com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
													theLocale);
		String theEventMessage = null;
	
		theEventMessage = theStdPowerSourceBundle.getString(theEventMessageId);

		int theLeftBrace = '{';
		int theRightBrace = '}';
		int theStartIndex = 0;
		int theEndIndex = 0;

		// Only the first brace pair is replaced. Example: "Started {0}" with version 2.1 becomes
		// "Started 2.1".
		theStartIndex = theEventMessage.indexOf(theLeftBrace);
		theEndIndex = theEventMessage.indexOf(theRightBrace, theStartIndex);
		
		StringBuffer theSb = new StringBuffer(theEventMessage);
		// If the message has no left brace, the start index is -1 and replace throws
		// StringIndexOutOfBoundsException. If it has no closing brace, everything from the first
		// brace to the end is replaced.
		theSb.replace(theStartIndex, theEndIndex+1, theProductVersion);
	
		theFormattedEventMessage = theSb.toString();
								
													     
		return theFormattedEventMessage;
		
	}// format

	private String theEventMessageId;
	private String kUnknownProductVersion = "?";
	private String theProductVersion;
	
}// MonitoringStartedMessageFormatter
