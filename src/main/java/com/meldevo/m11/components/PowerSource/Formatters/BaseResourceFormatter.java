package com.meldevo.m11.components.PowerSource.Formatters;

/**
 * Formatters for resource text; all subclasses share one bundle and differ only in their resource
 * root.
 */
public class BaseResourceFormatter extends BaseFormatter {

/**
 * The Strings kResource is a convenience string used for look-up purposes.  It is
 * The name of the properties file that contains the resources needed for 
 * Translation.
 */
        
        private static final String kResourceBundle = "com.meldevo.m11.components.PowerSource.Resources.PowerSourceResource";

/**
 * BaseResourceFormatter is a convenience constructor for the convenience base class
 * for translation services.
 */

        public  BaseResourceFormatter()
                {
                // Each subclass sets its own root so keys do not clash within the one bundle.
                setResourceBundle(kResourceBundle);
                }
}
