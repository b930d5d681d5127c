package com.meldevo.m11.components.PowerSource.Formatters;

/**
 * Formatters for event text, all reading from the events bundle; the resource root is chosen per
 * event before each lookup.
 */
public class BaseEventFormatter extends BaseFormatter {

/**
 * The Strings kResource is a convenience string used for look-up purposes.  It is
 * The name of the properties file that contains the resources needed for 
 * Translation.
 */
        
        private static final String kResourceBundle = "com.meldevo.m11.components.PowerSource.Resources.PowerSourceEvents";

/**
 * BaseEventFormatter is a convenience constructor for the convenience base class
 * for translation services.
 */

        public  BaseEventFormatter()
                {
                // Each lookup builds a key as root plus "." plus item inside this bundle.
                setResourceBundle(kResourceBundle);
                }
}
