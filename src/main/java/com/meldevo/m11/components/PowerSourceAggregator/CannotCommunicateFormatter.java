package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats an event message in which the first {...} placeholder is replaced by the host name.
 */
public class CannotCommunicateFormatter implements IFormatter {
    private String theEventMessageId;
    private String theHostName;

    public CannotCommunicateFormatter(String eventMessageId, String hostName) {
        theEventMessageId = eventMessageId;
        theHostName = hostName;
    }

    /**
     * Uses  the default locale to format the object.
     * @param obj Object to be formatted
     * @return string formatted object
     * @exception UnsupportedLocaleException
     *              Indicates that this formatter does not support the locale.
     * @exception FormatterException
     *              Indicates that a failure occurred within the formatter.
     *              The object cannot be formatted.
     */
    public String format(Object obj) throws FormatterException, UnsupportedLocaleException {
        return format(obj, Locale.getDefault());
    }

    /**
     * Uses  the specified locale to format the object.
     * @param obj Object to be formatted
     * @param locale Locale used in formating the object
     * @return string formatted object
     * @exception UnsupportedLocaleException
     *              Indicates that this formatter does not support the locale specified.
     * @exception FormatterException
     *              Indicates that a failure occurred within the formatter.
     *              The object cannot be formatted.
     */
    public String format(Object obj, Locale locale) throws FormatterException, UnsupportedLocaleException {
        StringBuffer strBuf = null;
        // The message comes from the aggregator's resource bundle for the requested locale. A
        // missing bundle or key throws MissingResourceException.
        ResourceBundle myStrings = ResourceBundle.getBundle("com.meldevo.m11.components.PowerSourceAggregator.I18n.PowerSourceAggregator", locale);
        String formattedString = myStrings.getString(theEventMessageId);

        int openCurlyBrace = formattedString.indexOf('{');
        // The search for the closing brace starts at the opening brace, so only the first {...}
        // pair counts.
        int closeCurlyBrace = formattedString.indexOf('}', openCurlyBrace);

        strBuf = new StringBuffer(formattedString);
        // The replacement covers both braces, hence +1. Any later placeholders are left as they
        // are. For "Host {0} down" with host "srv1" the result is "Host srv1 down".
        strBuf.replace(openCurlyBrace, closeCurlyBrace+1, theHostName);

        return strBuf.toString();
    }
}
