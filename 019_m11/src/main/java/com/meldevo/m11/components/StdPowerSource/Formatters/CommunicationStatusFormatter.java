package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class CommunicationStatusFormatter implements IFormatter
{
    /**
     * Constructor for the CommunicationStatusFormatter
     */
    public CommunicationStatusFormatter()
    {
    }

    /**
     * formats the status of the communication. This method uses the Locale.getDefault.
     * @param theCommunicationStatusId the communication status id.
     * @return the communication status formatted as a string.
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theCommunicationStatusId)
	  throws FormatterException, UnsupportedLocaleException
    {
    	return format(theCommunicationStatusId, Locale.getDefault());
    }

    /**
     * formats the status of the communication. This method uses the Locale supplied as the parameter.
     * @param theCommunicationStatusId the communication status id.
     * @return the communication status formatted as a string.
     * @exception FormatterException thrown if the value specified is not an Integer
     */
    public String format(Object theCommunicationStatusId, Locale theLocale)
	  throws FormatterException, UnsupportedLocaleException
    {
    	String theReturn = null;
    	
    	// Only Integer is accepted; other Number types throw FormatterException with code 1.
    	if (theCommunicationStatusId instanceof Integer)
    	{
    		int theCommunicationStatus = ((Number)theCommunicationStatusId).intValue();
					
				ResourceBundle theStdPowerSourceBundle =
						ResourceBundle.getBundle(
													"com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
													theLocale);
				
				String theCommunicationId = null;
				switch(theCommunicationStatus)
				{
					case 1:
						theCommunicationId = kCommEstablished;
					break;
					
					case 2:
						theCommunicationId = kCommNotEstablished;
					break;
					
					// The default label shares the case 3 body, so 3 and any unlisted value both
					// give the unknown text.
					default:
					case 3:
						theCommunicationId = kCommUnknown;
					break;
				}
				
				// A key missing from the bundle makes getString throw MissingResourceException.
				theReturn = theStdPowerSourceBundle.getString(theCommunicationId);
		}
    	else
    	{
    		throw new FormatterException(1);
    	}
    	
    	return theReturn;
    }
    
    private static final String kCommEstablished = "CommunicationsEstablished";
    private static final String kCommNotEstablished = "CommunicationsNotEstablished";
    private static final String kCommUnknown = "CommunicationsUnknown";
}
