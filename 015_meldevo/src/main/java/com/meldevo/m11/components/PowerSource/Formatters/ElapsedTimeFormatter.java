/*
 * Splits a count of seconds into days, hours, minutes and seconds, and renders each as locale
 * digits padded to two places. The four strings are then passed, in that order, with a fixed
 * pattern to the inherited getFormattedString. Only Integer input is accepted, and the
 * one-argument form uses the default locale.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class ElapsedTimeFormatter
        extends BaseResourceFormatter
        implements IFormatter {

    public ElapsedTimeFormatter(String resourceRoot) {
        super();
        setResourceRoot(resourceRoot);
    }

    public String format(Object value) throws
            FormatterException,
            UnsupportedLocaleException {
        return (format(value, Locale.getDefault()));
    }

    public String format(Object value, Locale loc) throws
            FormatterException,
            UnsupportedLocaleException {

        String result = null;
        Vector substitutionValues = new Vector();


        if (value instanceof Integer) {


            // These are seconds per hour and seconds per day, so the input is read as whole
            // seconds.
            int aHour = 60 * 60;
            int aDay = aHour * 24;

            Integer timeValue = (Integer) value;

            // Separate out the number of days, hours, minutes, and seconds
            // in the time value passed in.

            Integer numberOfDays = new Integer(timeValue.intValue() / aDay);

            // Taking the remainder by a day first keeps hours in 0..23, and minutes and seconds
            // use remainders by an hour and a minute in the same way. For example, 93784 gives 1
            // day with 7384 left, so 2 hours with 184 left, so 3 minutes and 4 seconds.
            Integer numberOfHours = new Integer(
                    (timeValue.intValue() % aDay)
                    / aHour);

            Integer numberOfMinutes = new Integer(
                    (timeValue.intValue() % aHour) / 60);

            Integer numberOfSeconds = new Integer(timeValue.intValue() % 60);

            // Use a NumberFormat so that we get the appropriate characters
            // for the locale.  If the value only has one digit, pad it with
            // a leading zero.
            NumberFormat nf = NumberFormat.getNumberInstance(loc);
            // Only a minimum is set, so 4 prints as "04" while a day count above 99 keeps all its
            // digits.
            nf.setMinimumIntegerDigits(2);

            substitutionValues.addElement(nf.format(numberOfDays));
            substitutionValues.addElement(nf.format(numberOfHours));
            substitutionValues.addElement(nf.format(numberOfMinutes));
            substitutionValues.addElement(nf.format(numberOfSeconds));

            String format = "##  ##:##:##";

            result = getFormattedString(format, substitutionValues, loc);


        } else {

            throw new FormatterException(1);
        }


        return result;
    }
}
