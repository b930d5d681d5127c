package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class BypassContactorStateFormatter implements IFormatter
{
    /**
     * Constructor for the BypassContactorStateFormatter
     */
    public BypassContactorStateFormatter()
    {
    }

    /**
     * formats the bypass contactor id. This method uses the Locale.getDefault.
     * @param theBypassContactorStateId the bypass contactor id.
     * @return the bypass contactor formatted as a string.
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theBypassContactorStateId)
	  throws FormatterException, UnsupportedLocaleException
    {
    	return format(theBypassContactorStateId, Locale.getDefault());
    }

    /**
     * formats the bypass contactor id. This method uses the Locale supplied as the parameter.
     * @param theBypassContactorStateId the bypass contactor id.
     * @return the bypass contactor formatted as a string.
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theBypassContactorStateId, Locale theLocale)
	  throws FormatterException, UnsupportedLocaleException
    {
    	String theReturn = null;
    	
    	// Only Integer is accepted; a Long or Short throws FormatterException even though a Number
    	// cast follows.
    	if(theBypassContactorStateId instanceof Integer)
    	{
    		int theBypassContactorState = ((Number)theBypassContactorStateId).intValue();

			ResourceBundle theStdPowerSourceBundle =
					  ResourceBundle.getBundle(
												"com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
												theLocale);

			String theBypassContactorId = null;
			// Example: 2 gives the not-in-bypass text, 3 the in-bypass text, and any other value
			// the unknown text.
			switch(theBypassContactorState)
			{
				case 2:
					theBypassContactorId = kNotInBypass;
				break;
			
				case 3:
					theBypassContactorId = kInBypass;
				break;
			
				default:
					theBypassContactorId = kCommUnknown;
				break;
			}
			
			// A key missing from the bundle makes getString throw MissingResourceException.
			theReturn = theStdPowerSourceBundle.getString(theBypassContactorId);
    	}
    	else
    	{
    		throw new FormatterException(1);
    	}
    	
    	return theReturn;
    }

    private static final String kNotInBypass = "BypassContactorNotInBypass";
    private static final String kInBypass = "BypassContactorInBypass";
    private static final String kCommUnknown = "BypassContactorStateUnknown";
}
