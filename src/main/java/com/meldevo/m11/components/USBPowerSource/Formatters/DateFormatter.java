/*
 * Formats a Date through a MessageFormat template that the data object chooses per value, with
 * "{0,date,MMMM yyyy}" passed to getTemplate as the default. Resource keys are rooted at the data
 * object's name, which is set once in the constructor.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseResourceFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter extends BaseResourceFormatter implements IFormatter {

    private static final String kDefaultDateTemplate        = "{0,date,MMMM yyyy}";     

    private IDataObject theDataObject;

    public DateFormatter( IDataObject aDataObject ) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());
    }    

    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;

        // Only Date values are accepted; anything else, null included, raises FormatterException.
        if ((null == aValue) || !(aValue instanceof Date)) throw new FormatterException();

        String fmtString = getTemplate(kDefaultDateTemplate, theDataObject.getTemplateNameForValue(aValue), aLocale);
        // Building the MessageFormat with aLocale makes month names follow that locale. The
        // default pattern prints the full month name, a space and a four-digit year.
        rtnString = new MessageFormat(fmtString, aLocale).format(new Object[] { (Date)aValue });
        return rtnString;
    }

}
