/*
 * Looks up a localized message by the id given at construction, reading it from the UTF-8 resource
 * bundle named by PSAggregator.getResourceBundleName(). The value passed to format is ignored, so
 * the text depends only on the id and the locale.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;

import java.util.Locale;

/**
 * Formatter that fetches the event message with the given name/id from the
 * ResourceBundle and returns it.
 *
 */
public class EventMessageFormatter implements IFormatter
{ 
    private static final long serialVersionUID = -8964639588680045818L;
    private String theEventMessageId;

    public EventMessageFormatter(String theEventMessageId)
    {
        this.theEventMessageId = theEventMessageId;
    }

    public String format(Object theValue) throws FormatterException, UnsupportedLocaleException
    {
        
        // Falls back to the JVM default locale, so the result can differ if that default is
        // changed while running.
        return format(theValue, Locale.getDefault());
    }


    public String format(Object theValue, Locale theLocale) throws FormatterException,
            UnsupportedLocaleException
    {
        String theEventMessageBulk=null;
        theEventMessageBulk = Utils.getResourceString(Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), theLocale), theEventMessageId);
        
        return theEventMessageBulk;
    }
}
