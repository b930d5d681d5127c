/*
 * Converts an Integer internal temperature warning state into a localized label from the
 * StdPowerSource bundle. A state of 1 selects the kTempInRange key, 2 the kTempExceeded key, and
 * any other number the kUnknown key. Non-Integer input, including null, raises FormatterException
 * with code 1 before any bundle lookup.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class InternalTempWarningFormatter implements IFormatter
{
    /**
     * Bundle keys; the text shown is whatever the bundle maps each exact key to, and getString
     * throws MissingResourceException for a key the bundle lacks.
     */
    private static final String  kTempInRange         = "InternetTempInRange";
    private static final String  kTempExceeded        = "InternalTempExceeded";
    private static final String  kUnknown             = "InternalTempUnknown";

    /**
     * Creates a new instance.
     */
    public InternalTempWarningFormatter()
    {
        super();
    }

    /**
     * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
     */
    public String format(Object value) throws FormatterException,
            UnsupportedLocaleException
    {
        // Delegates to the two-argument form with the JVM default locale.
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
        String stringKey = null;

        if (value instanceof Integer)
        {
            int intValue = ((Number) value).intValue();
            ResourceBundle rb = ResourceBundle.getBundle(
                    "com.meldevo.m11.components.StdPowerSource.I18n.StdPowerSource", locale);


            // For example, 3 falls to the default branch and yields the text stored under
            // kUnknown.
            switch (intValue)
            {
            case 1:
                stringKey = kTempInRange;
                break;
            case 2:
                stringKey = kTempExceeded;
                break;
            default:
                stringKey = kUnknown;
            }
            rtnValue = rb.getString(stringKey);
        }
        else
        {
            throw new FormatterException(1);
        }
        
        return rtnValue;
    }

   

}
