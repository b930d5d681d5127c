/*
 * Loads resource bundles whose property files are read as UTF-8 rather than the platform default
 * encoding. getBundle passes one shared UTF8Control to ResourceBundle.getBundle, which calls the
 * control for each candidate locale and format. For property files the control builds a
 * PropertyResourceBundle through a UTF-8 reader, yields no bundle for class files, and turns off
 * the fallback to the default locale. The loaded bundle is returned wrapped together with its base
 * name.
 */
package com.meldevo.pcns.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class for resource bundles that guarantees UTF8 character encoding
 * for bundles from property files.
 *
 */
public class UTF8ResourceBundle 
{

    private static final Logger logger = LogManager.getLogger(UTF8ResourceBundle.class);
            
    /**
     * UTF8 encoding value.
     */
    private static final String ENCODING_UTF8 = "UTF-8";
    
    /**
     * Resource bundle control.
     */
    private final static ResourceBundle.Control UTF8_CONTROL = new UTF8Control();
    
    /**
     * Fetches a bundle using the UTF8 control.
     * @param bundle base name of the resource bundle
     * @param locale target local
     * @return the wrapped resource bundle
     */
    public static final ResourceBundleWrapper getBundle(String bundle, Locale locale)
    {
        logger.trace("getBundle baseName="+bundle+" targetLocale="+locale);
        // Passing UTF8_CONTROL makes ResourceBundle call its newBundle and getFallbackLocale
        // instead of the standard loading, so every bundle obtained here goes through the UTF-8
        // reader.
        return new ResourceBundleWrapper(ResourceBundle.getBundle(bundle, locale, UTF8_CONTROL), bundle);
    }
    
    /**
     * Stateless, so the single UTF8_CONTROL instance can be shared by all getBundle calls.
     */
    static public class UTF8Control extends ResourceBundle.Control
    {
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale)
        {
            // Returning null stops ResourceBundle from retrying with Locale.getDefault() when the
            // requested locale's candidates are missing, so lookup ends at the base bundle instead
            // of the JVM's default language.
            return null;
        }

        @Override
        public ResourceBundle newBundle(String baseName,
                        Locale locale,
                        String format,
                        ClassLoader loader,
                        boolean reload)
                        throws IllegalAccessException,
                        InstantiationException,
                        IOException
        {
            logger.debug("newBundle baseName="+baseName+" locale="+locale+" format="+format);
            
            String bundleName = toBundleName(baseName, locale);
            // Stays null whenever nothing is found, and a null return tells ResourceBundle to try
            // the next format or candidate locale.
            ResourceBundle bundle = null;
            if (format.equals("java.class"))
            {
                // class bundles are loaded but not used; only properties files are returned
                super.newBundle(baseName, locale, format, loader, reload);
            }
            else if (format.equals("java.properties")) 
            {
                final String resourceName = toResourceName(bundleName, "properties");
                if (resourceName == null)
                {
                    return bundle;
                }
                // Final copies let the anonymous action below capture the loader and flag.
                final ClassLoader classLoader = loader;
                final boolean reloadFlag = reload;
                InputStream stream = null;
                try
                {
                    // Exceptions thrown inside run arrive wrapped in PrivilegedActionException.
                    stream = AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>()
                    {
                        public InputStream run() throws IOException
                        {
                            InputStream is = null;
                            if (reloadFlag)
                            {
                                // On reload the resource is opened through a URL connection so
                                // caching can be switched off; the normal path uses
                                // getResourceAsStream.
                                URL url = classLoader.getResource(resourceName);
                                if (url != null)
                                {
                                    URLConnection connection = url.openConnection();
                                    if (connection != null)
                                    {
                                        // Disable caches to get fresh data for reloading.
                                        connection.setUseCaches(false);
                                        is = connection.getInputStream();
                                    }
                                }
                            }
                            else
                            {
                                is = classLoader.getResourceAsStream(resourceName);
                            }
                            return is;
                        }
                    });
                    // A null stream means no such resource, leaving bundle null.
                    if (stream != null)
                    {
                        // Read the properties as UTF-8 instead of the default encoding.
                        InputStreamReader myReader = new InputStreamReader(stream, ENCODING_UTF8);
                        try
                        {
                            bundle = new PropertyResourceBundle(myReader);
                        }
                        finally
                        {
                            // Closing the reader also closes the underlying stream, even if
                            // parsing fails.
                            myReader.close();
                        }
                    }
                }
                catch (PrivilegedActionException e)
                {
                    // run only declares IOException, so the wrapped exception can be cast to it
                    // and rethrown unwrapped.
                    throw (IOException) e.getException();
                }
            }
            else
            {
                // The default ResourceBundle.Control formats are java.class and java.properties,
                // so any other format string reaching this control is rejected.
                throw new IllegalArgumentException("unknown format: " + format);
            }
            return bundle;
        }
        
    }

}
