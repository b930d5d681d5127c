package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Formats a Date in the locale's SHORT date style and places it into the root's template.
 */
public class DateFormatter extends BaseResourceFormatter implements IFormatter {

/**
 * Constructor for DateFormatter, taking a String for a resource name
 */
        public DateFormatter(String resourceName)
        {
        // The template key is "<resourceName>.template"; with none, the bare date is returned.
        setResourceRoot(resourceName);
        }

/////////////////////////////////////end of DateFormatter constructor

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
                // This text is never returned: the only other path throws.
                String theValueToReturn = new String("An error occurred");
                Vector aVector = new Vector();

                if (value instanceof Date)
                        {
                        Date theDateValue = (Date) value;
                        // SHORT gives numeric forms such as 3/7/24 in the US locale; the order of
                        // the fields follows the locale.
                        DateFormat theFormat = DateFormat.getDateInstance(DateFormat.SHORT, which);
                        aVector.addElement(theFormat.format(theDateValue));
                        // Only the first "##" of the template gets the date.
                        theValueToReturn = getFormattedString(aVector, which);
                        }
                else
                        {
                        throw new FormatterException(1);
                        }
                return(theValueToReturn);
                }
}
