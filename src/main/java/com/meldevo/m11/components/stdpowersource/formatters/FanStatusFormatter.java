/*
 * Converts an integer fan status into localized text from the StdPowerSource resource bundle for
 * the chosen locale: 1 reads the normal-fan message, 2 the failure message, and every other
 * integer the unknown-status message. Calling format without a locale uses Locale.getDefault().
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class FanStatusFormatter implements IFormatter {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 8435563456227113145L;

    private static final String kFanNormal = "FanNormal";
    private static final String kFanFailure = "FanFailure";
    private static final String kUnknown = "FanStatusUnknown";

    public FanStatusFormatter() {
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

        // Only Integer input is accepted; null or any other type, even another Number, ends in
        // FormatterException.
        if (value instanceof Integer) {
            int intValue = ((Integer) value).intValue();
            bundle = ResourceBundle.getBundle(
                    "com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource",
                    locale
                );
            // Unlisted codes such as 0 or 3 fall to the unknown key instead of raising an error,
            // so 3 yields the FanStatusUnknown text.
            switch (intValue) {
                case 1:
                    key = kFanNormal;
                    break;
                case 2:
                    key = kFanFailure;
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
