package com.meldevo.m11.components.OSshutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/******************************************************************************************************************************************************************
 * Purpose:
 *   The OSshutdownerletNameFormatter class supplies the localized name of the OS shutdownerlet from its resource bundle.
 *
 *****************************************************************************************************************************************************************/
public class OSshutdownerletNameFormatter implements IFormatter
{
    private static final long serialVersionUID              = -8339963973902123033L;

    private static final Logger logger              = Logger.getLogger( OSshutdownerletNameFormatter.class );

    private static final String  kResourceBundle                = "OSshutdownerletNames";
    private static final String  kOSshutdownerletNameKey              = "name";
    /**
     * This is the folder prefix in front of the bundle name, for example "res" gives the base name
     * "res" + separator + "OSshutdownerletNames".
     */
    private        String        theResourceFileLocation;

    //------------------------------------------------------------------------------------------------------------------------------------------------------------
    public OSshutdownerletNameFormatter( String theResourceFileLocation )
    {
        this.theResourceFileLocation = theResourceFileLocation;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public String format( Object object )
    {
        // use the default locale
        Locale                          theLocale        = Locale.getDefault();
        String                          theFormattedName = null;

        try
        {
            // Any failure here, not only an unsupported locale, is logged and leaves the result
            // null, so callers must accept a null name.
            theFormattedName = format( object, theLocale );
        }
        catch( Exception e )
        {
            // This exception should never happen since the default locale should always
            // be supported.
            logger.error( "format: Default locale not supported", e );
        }

        return theFormattedName;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public String format( Object object, Locale inLocale ) throws UnsupportedLocaleException
    {
        // Every file separator of the bundle base name becomes a slash, the form that ResourceBundle
        // uses for resource paths on every platform. A missing bundle or key surfaces as a
        // MissingResourceException, which the one-argument format catches and turns into a null result.
        return ResourceBundle.getBundle( ( theResourceFileLocation + File.separator + kResourceBundle ).replace( File.separatorChar, '/' ), inLocale ).getString( kOSshutdownerletNameKey );
    }

}
