/*
 * Formats an audible-alarm value by handing it to a TranslatingFormatter built on the same data
 * object. A SimpleFormatter is also created from a template name: "LowBatteryTemplate" with the
 * first constructor, or a name the caller supplies with the second. Only String values reach the
 * delegate, so its translation lookup and template rules apply to them unchanged.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.util.Locale;

public class CompositeAudibleAlarmFormatter implements IFormatter {

    private IFormatter theAlarmDelayFormatter;
    private IFormatter theLowBatteryFormatter;

    private static final String kLBTemplateName = "LowBatteryTemplate";
    
    /**
     * Uses kLBTemplateName for the SimpleFormatter; the second constructor differs only in taking
     * that name from the caller.
     */
    public CompositeAudibleAlarmFormatter(IDataObject aDataObject) {
        theAlarmDelayFormatter  = new com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter(aDataObject);    
        theLowBatteryFormatter  = new com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter(aDataObject, kLBTemplateName);    
    }

    public CompositeAudibleAlarmFormatter(IDataObject aDataObject, String aTemplateName) {
        theAlarmDelayFormatter  = new com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter(aDataObject);    
        theLowBatteryFormatter  = new com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter(aDataObject, aTemplateName);    
    }
    
    /**
     * Formats with the JVM default locale.
     */
    public String format(Object aValue) throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }

    public String format(Object aValue, Locale aLocale) throws FormatterException, UnsupportedLocaleException {

        String   rtnString = null;
        Integer workingInteger = null;

        // Rejects null and every non-String value, including the Integer and Boolean values the
        // TranslatingFormatter would otherwise accept.
        if ( !(aValue instanceof String) ) throw new FormatterException();
        // The locale argument is passed on to the delegate, and the low-battery formatter is
        // never used here.
        rtnString = theAlarmDelayFormatter.format(aValue, aLocale);

        return rtnString;
    }

}
