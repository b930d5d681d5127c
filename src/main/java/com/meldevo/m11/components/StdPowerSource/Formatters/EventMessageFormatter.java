/*
 * Returns the localized text for a message id fixed at construction and ignores the value passed
 * to format. The event rules in this package build one for each posted event, with keys such as
 * PowerFailedFlexEvent. The text is resolved from the StdPowerSource bundle in whatever locale the
 * caller formats with.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formatter that gets the event message description from the resource bundle
 * 
 * 
 */
public class EventMessageFormatter implements IFormatter
{
    /**
     * Bundle key for the message; if it is missing from the bundle or null, getString throws when
     * format is called, not at construction.
     */
    private String               theEventMessageId;

    /**
     * Creates a new instance
     */
    public EventMessageFormatter(String eventMsgId)
    {
        super();
        theEventMessageId = eventMsgId;

    }

    /**
     * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
     */
    public String format(Object value) throws FormatterException, UnsupportedLocaleException
    {
        return format(value, Locale.getDefault());
    }

    /**
     * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object,
     *      java.util.Locale)
     */
    public String format(Object value, Locale locale)
            throws FormatterException, UnsupportedLocaleException
    {
        String rtnValue = null;
        // The bundle is loaded on every call, so each format call can use a different locale.
        ResourceBundle rb = ResourceBundle.getBundle(
                "com.meldevo.m11.components.StdPowerSource.I18n.StdPowerSource",
                locale);
        rtnValue = rb.getString(theEventMessageId);
        return rtnValue;
    }

}
