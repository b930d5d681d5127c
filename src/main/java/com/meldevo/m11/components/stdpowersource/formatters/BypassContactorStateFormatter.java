/*
 * Maps an integer bypass-contactor state code to localized text. Code 1 picks the not-in-bypass
 * key, 3 picks the in-bypass key, and any other integer picks the unknown-state key, which is then
 * read from the StdPowerSource resource bundle for the given locale. The one-argument format
 * supplies the default locale.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class BypassContactorStateFormatter implements IFormatter {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 4892364551433104006L;
    /**
     * Keys looked up in the StdPowerSource bundle; getString throws MissingResourceException if a
     * key is absent there.
     */
    private static final String kInBypass = "BypassContactorInBypass";
    private static final String kNotInBypass = "BypassContactorNotInBypass";
    private static final String kCommUnknown = "BypassContactorStateUnknown";

    public BypassContactorStateFormatter() {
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

        // Null and non-Integer values, such as a Long, fail this test and raise FormatterException
        // before any bundle is loaded.
        if (value instanceof Integer) {
            int intValue = ((Integer) value).intValue();
            bundle = ResourceBundle.getBundle(
                    "com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource",
                    locale
                );
            switch (intValue) {
                case 1:
                    key = kNotInBypass;
                    break;
                case 3:
                    key = kInBypass;
                    break;
                default:
                    key = kCommUnknown;
                    break;

            }

        } else {
            throw new FormatterException(1);
        }

        return bundle.getString(key);
    }

}
