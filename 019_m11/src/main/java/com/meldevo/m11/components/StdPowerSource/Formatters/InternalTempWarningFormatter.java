package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class InternalTempWarningFormatter implements IFormatter
{
	/**
	 * Constructor for the InternalTempWarningFormatter
	 */
	public InternalTempWarningFormatter()
	{
	}


	/**
	 * formats the Internal Temp Warning. This method uses the Locale.getDefault.
	 * @param theInternalTempWarningStateId the Internal Temp Warning id.
	 * @return the Internal Temp Warning state formatted as a string.
	 * @exception FormatterException thrown if the value specified is not an Integer
	 */
	public String format(Object theInternalTempWarningStateId)
			throws FormatterException, UnsupportedLocaleException
	{
		return format(theInternalTempWarningStateId, Locale.getDefault());
	}
	
	
	/**
	 * formats the Internal Temp Warning. This method uses the Locale supplied as the parameter.
	 * @param theInternalTempWarningStateId the Internal Temp Warning id.
	 * @return the Internal Temp Warning state formatted as a string.
	 * @exception FormatterException thrown if the value specified is not an Integer
	 */
	public String format(
		Object theInternalTempWarningStateId,
		Locale theLocale)
		throws FormatterException, UnsupportedLocaleException
	{
		String theReturn = null;
		// Only Integer is accepted; other Number types throw FormatterException.
		if (theInternalTempWarningStateId instanceof Integer)
		{
			int theInternalTempWarningState = ((Number)theInternalTempWarningStateId).intValue();
		
			ResourceBundle theStdPowerSourceBundle =
					ResourceBundle.getBundle(
												"com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
												theLocale);

			String theInternalTempId = null;
			
			// Example: 1 gives the in-range text, 2 the exceeded text, and any other value the
			// unknown text.
			switch(theInternalTempWarningState)
			{
				case 1:
					theInternalTempId = kTempInRange;
				break;
				
				case 2:
					theInternalTempId = kTempExceeded;
				break;
				
				default:
					theInternalTempId = kUnknown;
				break;
			}// switch
			
			theReturn = theStdPowerSourceBundle.getString(theInternalTempId);
		} // if instanceof Integer
		else
		{
			throw new FormatterException(1);
		}// else
	
		return theReturn;
	}// format
	
	/**
	 * The key string must match the bundle entry exactly as written.
	 */
	private static final String kTempInRange = "InternetTempInRange";
	private static final String kTempExceeded = "InternalTempExceeded";
	private static final String kUnknown = "InternalTempUnknown";
	
}// InternalTempWarningFormatter
