/*
 * Treats its argument itself as a message key and returns that key's text from the StdPowerSource
 * resource bundle for the given locale, or for the default locale when none is passed.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class HumidityMessageFormatter implements IFormatter {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 5910598818626671791L;

    public HumidityMessageFormatter(String messageId, int langId) {
    }

    @Override
    public String format(Object anArg) throws FormatterException,
            UnsupportedLocaleException {
        return format(anArg, Locale.getDefault());
    }

    @Override
    public String format(Object anArg, Locale aLocale)
            throws FormatterException, UnsupportedLocaleException {
        ResourceBundle bundle = null;
        bundle = ResourceBundle.getBundle(
                "com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource",
                aLocale
            );
        // A non-String argument raises ClassCastException here, and a key missing from the bundle
        // raises MissingResourceException, rather than FormatterException.
        return bundle.getString((String) anArg);

    }

}
