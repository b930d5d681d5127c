/*
 * Maps an integer output state to localized text. Each code in the switch picks one message key,
 * any other integer picks the unknown key, and the key's text comes from the StdPowerSource
 * resource bundle for the requested locale. The locale-free format delegates with
 * Locale.getDefault(), so both overloads share one path.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class OutputStateFormatter implements IFormatter {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 8937210328743981761L;
    /**
     * Message keys in the StdPowerSource bundle; each must be defined there or getString throws
     * MissingResourceException.
     */
    private static final String kOnBattery = "OutputOnBattery";
    private static final String kOnline = "OutputOnline";
    private static final String kSmartTrim = "OutputSmartTrim";
    private static final String kSmartBoost = "OutputSmartBoost";
    private static final String kOff = "OutputOff";
    private static final String kUnknown = "OutputUnknown";
    private static final String kSelfTest = "OutputSelfTest";

    public OutputStateFormatter() {
        super();
    }

    public String format(Object o) throws FormatterException,
            UnsupportedLocaleException {
        return format(o, Locale.getDefault());
    }

    public String format(Object value, Locale locale)
            throws FormatterException, UnsupportedLocaleException {

        ResourceBundle bundle = null;
        String key = null;

        // Null and non-Integer values fail this check and raise FormatterException.
        if (value instanceof Integer) {
            int intValue = ((Integer) value).intValue();
            bundle = ResourceBundle.getBundle(
                    "com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource",
                    locale
                );
            // Codes are not contiguous: 4 and 7 are not listed, so 4, for example, maps to the
            // unknown key just like 0 or 9.
            switch (intValue) {
                case 1:
                    key = kOnline;
                    break;
                case 2:
                    key = kOnBattery;
                    break;
                case 3:
                    key = kSmartBoost;
                    break;
                case 6:
                    key = kSmartTrim;
                    break;
                case 5:
                    key = kOff;
                    break;
                case 8:
                    key = kSelfTest;
                    break;
                default:
                    key = kUnknown;
                    break;

            }

        } else {
            throw new FormatterException(1);
        }

        return bundle.getString(key);
    }

}
