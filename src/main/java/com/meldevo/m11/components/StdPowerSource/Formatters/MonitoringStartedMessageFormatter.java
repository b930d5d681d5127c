/*
 * Builds a localized monitoring-started message. It loads a template from the StdPowerSource
 * bundle and replaces the first brace-delimited placeholder with a product version string fixed at
 * construction. The value passed to format is not used, and the one-argument form uses the default
 * locale.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class MonitoringStartedMessageFormatter implements IFormatter
{
    private String               theEventMessageId;

    
    /* default product version if none is passed in */
    private String               kUnknownProductVersion = "?";

    /**
     * Text substituted for the placeholder; the constructor never leaves it null.
     */
    private String               theProductVersion;
    
        /**
         * Creates a new instance
         * 
         * @param eventMsgId -
         *                the messageID for the MiniMon Started event message
         * @param productVersionString -
         *                the application product Version to be substituted into event message
         */
        public MonitoringStartedMessageFormatter(String eventMsgId, String productVersionString)
        {
            super();
            theEventMessageId = eventMsgId;
            // A null version string is swapped for "?" here, so format never inserts null.
            if (null != productVersionString)
            {
                theProductVersion = productVersionString;
            }
            else
            {
                theProductVersion = kUnknownProductVersion;
            }

        }

        /**
         * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
         */
        public String format(Object value) throws FormatterException,
                UnsupportedLocaleException
        {
            return format(value, Locale.getDefault());
        }

        /**
         * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object,
         *      java.util.Locale)
         */
        public String format(Object value, Locale locale) 
                                                throws FormatterException,
                UnsupportedLocaleException
        {
            String rtnValue = null;
            ResourceBundle rb = ResourceBundle.getBundle(
                    "com.meldevo.m11.components.StdPowerSource.I18n.StdPowerSource", locale);
            rtnValue = rb.getString(theEventMessageId);
            // The characters 123 and 125 are '{' and '}'. The search for '}' starts at the '{',
            // and the replaced span includes both braces.
            int varStart = 123;   /* start at '{' */
            int varEnd = 125;     /* end at '}' */
            StringBuffer tempStr = new StringBuffer(rtnValue);
            int substituteStart = rtnValue.indexOf(varStart);
            int substituteEnd = rtnValue.indexOf(varEnd, substituteStart);
            // Only the first placeholder is replaced; for the template "A {v} B" and the version
            // "X", the result is "A X B".
            tempStr.replace(substituteStart, substituteEnd + 1, theProductVersion);
            rtnValue = tempStr.toString();
            return rtnValue;
        }

    }
