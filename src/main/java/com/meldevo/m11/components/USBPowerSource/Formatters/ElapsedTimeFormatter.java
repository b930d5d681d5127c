/*
 * Turns a count of seconds held in an Integer into days, hours, minutes and seconds, then fills a
 * MessageFormat template with them. The template comes from getTemplate, with a day-then-clock
 * layout as the default. The resource root is the data object's name, which is set in the
 * constructor.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseResourceFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

public class ElapsedTimeFormatter extends BaseResourceFormatter implements IFormatter {

    /**
     * Argument 0 is seconds, 1 minutes, 2 hours and 3 days; each "00" pattern pads its field to at
     * least two digits.
     */
    private static final String kDefaultElapsedTimeTemplate = "{3,number,00}  {2,number,00}:{1,number,00}:{0,number,00}";

    private IDataObject theDataObject;

    public ElapsedTimeFormatter( IDataObject aDataObject ) {
        theDataObject = aDataObject;
        setResourceRoot(theDataObject.getDataObjectName());
    }    

    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;


        if ((null == aValue) || !(aValue instanceof Integer)) throw new FormatterException();

        // Get the template.
        String fmtString = getTemplate(kDefaultElapsedTimeTemplate, theDataObject.getTemplateNameForValue(aValue), aLocale);

        // Compute values.
        int computedValue = ((Integer) aValue).intValue();
        // Unit sizes in seconds are 60, 3600 and 86400, all well within int range.
        int minutes = 60;
        int hours   = minutes * 60;
        int days    = hours   * 24;

        // Example: 90061 / 86400 gives 1 day, 3661 / 3600 gives 1 hour, (90061 % 3600) / 60 = 61 /
        // 60 gives 1 minute, and 90061 % 60 gives 1 second. The default template then yields "01
        // 01:01:01". Negative input gives negative fields, because int division truncates toward
        // zero.
        int iDisplayDays    = computedValue / days;
        int iDisplayHours   = (computedValue % days) / hours;
        int iDisplayMinutes = (computedValue % hours) / minutes;
        int iDisplaySeconds = computedValue % minutes;

        Integer displayDays    = new Integer(iDisplayDays);
        Integer displayHours   = new Integer(iDisplayHours);
        Integer displayMinutes = new Integer(iDisplayMinutes);
        Integer displaySeconds = new Integer(iDisplaySeconds);
        
        // The static MessageFormat.format uses the default locale, so aLocale only affects which
        // template is chosen.
        rtnString = MessageFormat.format(fmtString, displaySeconds, displayMinutes, displayHours, displayDays);

        return rtnString;
    }

}
