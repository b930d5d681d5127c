package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Turns a count of seconds into days, hours, minutes and seconds.
 */
public class ElapsedTimeFormatter extends BaseResourceFormatter implements IFormatter {

/**
 * Constructor for ElapsedTimeFormatter
 */
        public ElapsedTimeFormatter(String resourceName)
        {
        setResourceRoot(resourceName);
        }

/////////////////////////////////////end of ElapsedTimeFormatter constructor

/**
 * Base Implementation of the format method for any interface descendants of this
 * base implementation.
 *
 * @param value an Object that is to be formatted
 *
 * @exception FormatterException.  Thrown when input value cannot be formatted.
 * @exception UnsupportedLocaleException.  Thrown when input value cannot be formatted in the supplied locale.
 */
        public String format(Object value) throws FormatterException, UnsupportedLocaleException
                {
                return(format(value, Locale.getDefault()));
                }
        
        
/////////////////////////////////end of format method for locale


/**
 * Implementation of the format method for any interface descendants of this
 * base implementation.
 *
 * @param value an Object that is to be formatted
 *
 * @exception FormatterException.  Thrown when input value cannot be formatted.
 * @exception UnsupportedLocaleException.  Thrown when input value cannot be formatted in the supplied locale.
 */


        public String format(Object value, Locale which) throws FormatterException, UnsupportedLocaleException
                {
                String theValueToReturn = null;
                Integer theSecondsInteger;
                Integer theDaysInteger, theHoursInteger, theMinutesInteger, theRemainingSecondsInteger;
                Vector aVector = new Vector();

                if (value instanceof Integer)
                        {
                        int theSecondsInMinute = 60;
                        int theMinutesInHour   = 60;
                        int theHoursInDay      = 24;
                        int theSecondsInADay   = theSecondsInMinute * theMinutesInHour * theHoursInDay;
                        int theSecondsInAnHour = theSecondsInMinute * theMinutesInHour;
                        theSecondsInteger = (Integer) value;
                        // Example: 90061 seconds gives 1 day, 1 hour, 1 minute, 1 second, shown as
                        // "01  01:01:01".
                        theDaysInteger    = new Integer(theSecondsInteger.intValue()/theSecondsInADay);
                        // The remainder after whole days is divided by 3600 to give hours in the
                        // range 0 to 23.
                        theHoursInteger    = new Integer((theSecondsInteger.intValue() % theSecondsInADay)/theSecondsInAnHour);
                        theMinutesInteger  = new Integer((theSecondsInteger.intValue() % theSecondsInAnHour)/theSecondsInMinute);
                        // Negative input gives negative parts, because Java's % keeps the sign of
                        // the dividend.
                        theRemainingSecondsInteger  = new Integer(theSecondsInteger.intValue() % theSecondsInMinute);
                        NumberFormat theFormat = NumberFormat.getNumberInstance(which);
                        // Pads single digits, as in "05"; days over 99 still show in full.
                        theFormat.setMinimumIntegerDigits(2);
                        aVector.addElement(theFormat.format(theDaysInteger));
                        aVector.addElement(theFormat.format(theHoursInteger));            
                        aVector.addElement(theFormat.format(theMinutesInteger));            
                        aVector.addElement(theFormat.format(theRemainingSecondsInteger));
                        // This literal is used only when the root has no "template" key; a
                        // template given in the resource must keep four "##" tags in the same
                        // order.
                        theValueToReturn = getFormattedString("##  ##:##:##", aVector, which);
                        }
                else
                        {
                        throw new FormatterException(1);
                        }
                return(theValueToReturn);
                }
}
