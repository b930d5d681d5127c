/*
 * Builds a localized "shutdown cancelled" message by looking up a pattern in a resource bundle and
 * substituting the server name as argument {0}. The one-argument format uses the JVM default
 * locale, logs any failure and returns null. The two-argument form does the lookup and formatting
 * and lets bundle errors reach the caller.
 */
package com.meldevo.m11.components.Shutdowner.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ShutdownCanceledFormatter implements IFormatter, Serializable
{
    private static final transient Logger logger = Logger.getLogger (ShutdownCanceledFormatter.class);
    private static final String kNameKey = "Shutdown_Cancelled";

    private String theServerName;
    private String theResourceFileLocation;

    public ShutdownCanceledFormatter (String resourceFileLocation, String serverName)
    {
        super ();

        this.theResourceFileLocation = resourceFileLocation;
        this.theServerName = serverName;
    }

    public String format (Object _param)
    {
        Locale defaultLocale = Locale.getDefault ();
        String result = null;

        try
        {
            // Any exception from bundle lookup or formatting is logged below, leaving result null.
            result = format (_param, defaultLocale);
        }
        catch (UnsupportedLocaleException usle)
        {
            logger.error ("Default locale not supported", usle);
        }
        catch (Exception e)
        {
            logger.error ("Unknown error", e);
        }

        return result;
    }

    public String format (Object _param, Locale locale) throws UnsupportedLocaleException
    {
        ResourceBundle bundle = ResourceBundle.getBundle (theResourceFileLocation, locale);
        String result = null;

         Object[] objArray = new Object[1];
         objArray[0] = theServerName;

         // The locale is set before applyPattern so that any number or date subformats in the
         // pattern are built for that locale.
         MessageFormat formatter = new MessageFormat ("");
         formatter.setLocale (locale);

         // Add the following to format a proper subject:
         String pattern = bundle.getString (kNameKey);
         formatter.applyPattern (pattern);
        // With pattern "Shutdown of {0} cancelled" and server name "alpha", this yields "Shutdown
        // of alpha cancelled".
        result = formatter.format (objArray);

        return result;

    }

}
