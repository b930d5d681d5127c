/*
 * Formats any non-null value with a MessageFormat pattern from getTemplate, which gets the default
 * "{0}", a key and the locale under a resource root named after the data object. The key is the
 * sub-key given at construction or, without one, the data object's template name for the value.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseResourceFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

public class SimpleFormatter extends BaseResourceFormatter implements IFormatter {

    private static final String kDefaultSimpleTemplate      = "{0}";

    private IDataObject theDataObject;
    /**
     * Stays null with the one-argument constructor, so each format call asks the data object for
     * the key.
     */
    private String theSubKey;
    
    public SimpleFormatter(IDataObject aDataObject) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());    
    }
    
    public SimpleFormatter( IDataObject aDataObject, String aSubKey ) {
        theDataObject = aDataObject;
        theSubKey = aSubKey;
        setResourceRoot(theDataObject.getDataObjectName());
    }

    /**
     * Uses Locale.getDefault() at call time, so output follows the JVM's current locale.
     */
    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;

        // Only null is rejected; values of any type are formatted.
        if ( null == aValue ) throw new FormatterException();

        String subKey = null;

        // A sub-key fixed at construction takes precedence over the per-value template name.
        if (null != theSubKey) {
            subKey = theSubKey;
        } else {
            subKey = theDataObject.getTemplateNameForValue(aValue);
        }
        
        // The default pattern "{0}" prints the value with MessageFormat's standard rendering, for
        // example grouping for numbers.
        rtnString = MessageFormat.format(getTemplate(kDefaultSimpleTemplate, subKey, aLocale), aValue);
        return rtnString;
    }
}
