package com.meldevo.m11.components.Shutdownerlets.ExchangeShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formatter of the name of the ExchangeShutdownerlet.
 * It formats the name of the ExchangeShutdownerlet into the specified locale.
 *
 */

public class ExchangeShutdownerletNameFormatter implements IFormatter
{

    /**
     * Base name of the resource bundle.
     */
    private static final String kResourceBundle = "ExchangeShutdownerletNames";

/*********************************************************************************
 * Keys for the contents of the resource bundle
 *********************************************************************************/

    /**
     * Key corresponding to the string for the ExchangeShutdownerlet name.
     */
    private static final String kExchangeShutdownerletNameKey = "name";

    /**
     * Name of the ExchangeShutdownerlet.
     */
    private final String kExchangeShutdownerletName="Exchange Shutdownerlet";

/*********************************************************************************
 * Attributes
 *********************************************************************************/

    /**
     * Location of the resources file.
     */
    private String theResourceFileLocation;

/*********************************************************************************
 * Methods
 *********************************************************************************/

    /**
     * Instantiates the ExchangeShutdownerletNameFormatter using the specified
     * resource file location.
     * @param theResourceFileLocation the location of the resources file.
     */
    public ExchangeShutdownerletNameFormatter(String theResourceFileLocation)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);

        // Stored as given and not checked, so a null location only fails later, when a format call
        // builds the bundle name.
        this.theResourceFileLocation = theResourceFileLocation;

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Retrieves the name of the ExchangeShutdownerlet.
     * @param o This parameter is ignored (can be null).
     * @return The name of the ExchangeShutdownerlet.
     */
    public String format(Object o)
    {
        if (M11Debug.Invocations) M11Debug.enter(this);

        Locale locale = Locale.getDefault();
        try {
            // Any exception thrown for the default locale is caught below, so this overload never
            // throws; callers get null instead and must check for it.
            return format(o, locale);
        }
        catch (Exception e)
        {
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                                "Default locale not supported");
        }

        // Reached only on the failure path; a successful format returns before the exit trace, so
        // enter and exit traces are not paired on success.
        if (M11Debug.Invocations) M11Debug.exit(this);
        return null;
    }

    /**
     * Retrieves the name of the ExchangeShutdownerlet.
     * @param o This parameter is ignored (can be null).
     * @param locale the locale to format the name into.
     * @return The name of the ExchangeShutdownerlet.
     * @exception UnsupportedLocaleException if the locale is not supported.
     */
    public String format(Object o, Locale locale)
            throws UnsupportedLocaleException
    {
        if (M11Debug.Invocations) M11Debug.enter(this);

        // The bundle base name is the resource location joined with File.separator, so the
        // location must be given without a trailing separator; every separator then becomes the
        // slash that ResourceBundle expects. A missing bundle makes getBundle
        // throw MissingResourceException, which is unchecked and is not turned into
        // UnsupportedLocaleException here.
        ResourceBundle bundle = ResourceBundle.getBundle((
                                theResourceFileLocation +
                                File.separator + kResourceBundle).replace(File.separatorChar, '/'),
                                locale);

        if (M11Debug.Invocations) M11Debug.exit(this);

        // Read after the exit trace; a bundle without the "name" key throws
        // MissingResourceException, and the kExchangeShutdownerletName constant is never used as a
        // fallback.
        return bundle.getString(kExchangeShutdownerletNameKey);
    }
}
