/*
 * Looks up a localized string in the StdPowerSource resource bundle, using the value passed to
 * format as the key. The value must be a String, or the cast throws ClassCastException, and a key
 * absent from the bundle makes ResourceBundle.getString throw MissingResourceException.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class AmbientTemperatureHumidityMessageFormatter implements IFormatter
{
    private int                  theProbeNumber = 1;
    private String               theMessageId;
    /**
     * Creates a new instance.
     */
    public AmbientTemperatureHumidityMessageFormatter(String msgId, int probeNumber)
    {
        super();
        theProbeNumber = probeNumber;
        theMessageId = msgId;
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
        // getBundle falls back through the standard locale chain to the base bundle when no exact
        // match for the locale exists.
        ResourceBundle rb = ResourceBundle.getBundle(
                "com.meldevo.m11.components.StdPowerSource.I18n.StdPowerSource", locale);
        rtnValue = rb.getString((String)value);
        return rtnValue;
    }

   

}
