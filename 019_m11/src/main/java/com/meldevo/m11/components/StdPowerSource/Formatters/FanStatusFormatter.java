package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class FanStatusFormatter implements IFormatter
{
    /**
     * Constructor for the FanStatusFormatter
     */
    public FanStatusFormatter()
    {
    }

    /**
     * formats the Fan status. This method uses the Locale.getDefault.
     * @param theFanStatus the Fan status.
     * @return the Fan status as a string
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theFanStatus)
      throws FormatterException, UnsupportedLocaleException
    {
    	return format(theFanStatus, Locale.getDefault());
    }

    /**
     * formats the Fan status. This method uses the Locale supplied as the parameter.
     * @param theFanStatus the Fan status.
     * @return the Fan status as a string
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theFanStatus, Locale theLocale)
      throws FormatterException, UnsupportedLocaleException
    {
    	String theReturn = null;
    	
    	// Only Integer is accepted; other Number types throw FormatterException.
    	if(theFanStatus instanceof Integer)
    	{
    		int theFanStatusInteger = ((Number)theFanStatus).intValue();
				
				ResourceBundle theStdPowerSourceBundle =
						ResourceBundle.getBundle(
													"com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
													theLocale);
				
				String theFanStatusId = null;
				// Example: 1 gives the normal text, 2 the failure text, and any other value the
				// unknown text.
				switch(theFanStatusInteger)
				{
					case 1:
						theFanStatusId = kFanNormal;
					break;
					
					case 2:
						theFanStatusId = kFanFailure;
					break;
					
					default:
						theFanStatusId = kUnknown;
					break;
				}
				
				theReturn = theStdPowerSourceBundle.getString(theFanStatusId);
    	}
    	else
    	{
    		throw new FormatterException(1);
    	}
    	
    	return theReturn;
    }
    
    private static final String kFanNormal = "FanNormal";
    private static final String kFanFailure = "FanFailure";
    private static final String kUnknown = "FanStatusUnknown";
}
