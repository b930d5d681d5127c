/*
 * Translates a String, Integer or Boolean value through the resource bundle and places the result
 * into a MessageFormat template, "{0}" by default. When no translation is found, the original
 * value goes into the template instead. The lookup key is the value's text, prefixed by the data
 * object's template name for that value and then by an optional sub-key given at construction. The
 * resource root is the data object's name.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseResourceFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

public class TranslatingFormatter extends BaseResourceFormatter implements IFormatter {

    private static final String kDefaultTranslatingTemplate = "{0}";

    private IDataObject theDataObject;
    /**
     * Set only by the two-argument constructor; a null or empty sub-key adds no prefix.
     */
    private String theSubKey;

    public TranslatingFormatter( IDataObject aDataObject ) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());
    }
    
    public TranslatingFormatter( IDataObject aDataObject, String aSubKey ) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());
        theSubKey = aSubKey;
    }

    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;
        String translationName = null;

        if (null == aValue || !(aValue instanceof String || aValue instanceof Integer || aValue instanceof Boolean)) {
            throw new FormatterException();
        }

        String templateName = theDataObject.getTemplateNameForValue(aValue);
        String fmtString = getTemplate(kDefaultTranslatingTemplate, templateName, aLocale);

        if ( aValue instanceof String ) {
            translationName = (String)aValue;
        } else if ( aValue instanceof Boolean ) {
            translationName = ((Boolean) aValue).toString();
        } else {
            translationName = ((Integer) aValue).toString();
        }

        // The name "template" and the empty name add no prefix. Any other name adds one: "Mode"
        // with value 2 gives the key "Mode.2".
        if (!templateName.equals("template") && !templateName.equals("")) {
            String rootKey = new String(templateName);
            translationName  = new String(rootKey + "." + translationName);
        }

        if (theSubKey != null && !theSubKey.equals("")) {
            // The sub-key prefixes the key already built, so "a" with sub-key "x" becomes "x.a".
            translationName = theSubKey + "." + translationName;
        }

        String translatedValue = lookupValue(translationName, aLocale);

        // An empty lookup result leaves aValue as it was, so an untranslated Integer is formatted
        // as a number rather than as text.
        if (!translatedValue.equals("")) {
            aValue = translatedValue;
        }
        // The static MessageFormat.format uses the default locale, so an untranslated Integer 1234
        // becomes "1,234" under an English default locale, whatever aLocale is. Translated text is
        // passed in as an argument, so any braces in it are not parsed as a pattern.
        rtnString = MessageFormat.format(fmtString, aValue);

        return rtnString;
    }

}
