package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;

import java.util.Locale;

/**
 * Format the string message corresponding to specified eventName. e.g. If the 
 * event corresponding to theEventMessageId is "{} Status Critical" and theEventsName is "Low Battery",
 * this formatter returns the string "Low Battery Status Critical"
 *
 */
public class MultipleCriticalEventFormatter implements IFormatter
{
    private static final long serialVersionUID = -4280441012052735280L;
    
    /**
     * The message is built from this bundle key and the event name put in place of the first
     * placeholder.
     */
    private String theEventMessageId;
    private String theEventsName;

    public MultipleCriticalEventFormatter(String theEventMessageId, String theEventsName)
    {
        this.theEventMessageId = theEventMessageId;
        this.theEventsName = theEventsName;
    }

    public String format(Object theValue) throws FormatterException, UnsupportedLocaleException
    {
        
        return format(theValue, Locale.getDefault());
    }


    public String format(Object theValue, Locale theLocale) throws FormatterException,
            UnsupportedLocaleException
    {
        String theEventMessageBulk=null;
        theEventMessageBulk = Utils.getResourceString(Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), theLocale), theEventMessageId);
        
        // Only the first {...} is replaced. If the message has no '{', charIndex is -1 and the
        // message is returned as it stands.
        int charIndex = theEventMessageBulk.indexOf('{');
        // The search starts at charIndex, so only a '}' after the '{' matches. If none is found
        // the result is -1, and the message is returned as it stands.
        int charLastIndex = theEventMessageBulk.indexOf('}', charIndex);
        
        StringBuilder theEventMessage = new StringBuilder(theEventMessageBulk);
        
        // Example: with "{} Status Critical" and "Low Battery", charIndex 0 and charLastIndex 1
        // replace the range 0 to 2, giving "Low Battery Status Critical".
        if (charIndex >= 0 && charLastIndex >= 0)
            theEventMessage.replace(charIndex, charLastIndex+1, theEventsName);
        return theEventMessage.toString();
    }
}
