/*
 * Formats Integer, Float or numeric String values with a MessageFormat number template fetched
 * through getTemplate. The defaults are an integer template and a float template with up to three
 * decimals. Strings are first classified with DataObjectUtils and converted to Integer or Float,
 * so the template always receives a number. The resource root is the data object's name, which is
 * set in the constructor.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseResourceFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

public class NumberFormatter extends BaseResourceFormatter implements IFormatter {

    /**
     * Grouping depends on the locale; for example, 12345 gives "12,345" in an English locale.
     */
    private static final String kDefaultIntegerTemplate     = "{0,number,integer}";
    /**
     * Prints at least one integer digit and at most three fraction digits, so 3.14159 prints as
     * "3.142" and 0.5 as "0.5".
     */
    private static final String kDefaultFloatTemplate        = "{0,number,####0.###}";    

    private IDataObject theDataObject;

    public NumberFormatter( IDataObject aDataObject ) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());
    }    

    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;
        String   formatTemplateKey = "";
        String   workingString = "";
        
        if ((null == aValue) || !(aValue instanceof String || aValue instanceof Integer || aValue instanceof Float)) throw new FormatterException();


        // The template name is looked up with the value as passed in, before any String is
        // converted.
        String templateName = theDataObject.getTemplateNameForValue(aValue);
        
        // Get the template key and convert value if it's a string.
        if ( aValue instanceof Float) {
            formatTemplateKey = getTemplate(kDefaultFloatTemplate, templateName, aLocale);
        } else if ( aValue instanceof Integer) {
            formatTemplateKey = getTemplate(kDefaultIntegerTemplate, templateName, aLocale);
        } else {
            workingString = (String) aValue;
            // A string accepted by isNumericString is parsed as an Integer. Otherwise it must
            // contain a '.' and pass isDecimalString to be parsed as a Float.
            if (!DataObjectUtils.isNumericString(workingString)) {

                int decimalIndex = workingString.indexOf('.');
                if (-1 != decimalIndex) {
                    if (DataObjectUtils.isDecimalString(workingString, decimalIndex)) {
                        formatTemplateKey = getTemplate(kDefaultFloatTemplate, templateName, aLocale);
                        aValue = (Object) (new Float(workingString));
                    } else {
                        // Strings that fit neither form raise FormatterException(1), unlike the
                        // plain FormatterException used for wrong types.
                        throw new FormatterException(1);    
                    }
                } else {
                    throw new FormatterException(1);    
                }
                
            } else {
                formatTemplateKey = getTemplate(kDefaultIntegerTemplate, templateName, aLocale);
                aValue = (Object) (new Integer(workingString));
            }
        }

        // aLocale is given to the MessageFormat, so decimal and grouping separators follow it.
        rtnString = new MessageFormat(formatTemplateKey, aLocale).format(new Object[] { aValue });
        return rtnString;
    }
}
