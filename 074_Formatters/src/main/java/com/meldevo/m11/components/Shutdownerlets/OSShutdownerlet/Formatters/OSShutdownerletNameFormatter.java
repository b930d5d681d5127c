/*
 * Looks up a localized display name from a resource bundle found under a location given at
 * construction. The one-argument format uses the JVM default locale and turns any failure into a
 * log entry and a null result. The two-argument form reads the "name" entry and leaves exceptions
 * to the caller. Neither form reads the passed object.
 */
package com.meldevo.m11.components.Shutdownerlets.OSShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class OSShutdownerletNameFormatter implements IFormatter
{
    public OSShutdownerletNameFormatter(String p_theResourceFileLocation)
    {
        theResourceFileLocation = p_theResourceFileLocation;
    }
    
    public String format(Object p_Object) 
    {
        Locale l_ResourceLocal = Locale.getDefault();

        try
        {
            // Any exception from the lookup is caught here, including a missing bundle or key, not
            // only an unsupported locale.
            return format(p_Object, l_ResourceLocal);
        }
        catch (Exception e)
        {
            DEBUG.Log("OS Shutdownerlet", "format: Default locale not supported");
            return null;
        }
    }

    public String format(Object p_Object, Locale p_Locale) throws UnsupportedLocaleException 
    {
        ResourceBundle rb;

        // The bundle base name joins the location and "OSShutdownerletNames" with '/', and each
        // platform separator in it becomes '/', so the same name is looked up on every host.
        rb = ResourceBundle.getBundle(
                    (theResourceFileLocation + "/" + kResourceBundle).replace(File.separatorChar, '/'),
                    p_Locale);

        // A bundle without a "name" entry makes getString throw MissingResourceException.
        return rb.getString(kOSShutdownerletNameKey);
    }

    private static final String kResourceBundle = "OSShutdownerletNames";
    private final String       kOSShutdownerletName = "OS Shutdownerlet";
    private static final String kOSShutdownerletNameKey = "name";
    
    private String theResourceFileLocation;
}
