/*
 * Formats a number under per-instance limits on integer and fraction digits, then hands the text
 * as the single substitution value to the inherited getFormattedString. Float, Integer and String
 * inputs are accepted. A string is tried first as a whole number and then as a decimal containing
 * a dot, and anything else raises FormatterException code 1.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class NumberFormatter
        extends BaseResourceFormatter
        implements IFormatter {


    /**
     * Caps how many integer digits either number path prints and is set once at construction.
     */
    private int theNumberOfIntegerDigits;

    /**
     * Exact count of decimal places, used only by the float path; integers ignore it.
     */
    private int theNumberOfFractionDigits;

    public NumberFormatter(String theDataObjectName,
                           int theNumberOfIntegerDigits,
                           int theNumberOfFractionDigits) {
        super();
        this.theNumberOfIntegerDigits = theNumberOfIntegerDigits;

        this.theNumberOfFractionDigits = theNumberOfFractionDigits;

        this.setResourceRoot(theDataObjectName);
    }


    public String format(Object obj) throws
            FormatterException, UnsupportedLocaleException {
        return (format(obj, Locale.getDefault()));
    }

    public String format(Object obj, Locale loc)
            throws FormatterException, UnsupportedLocaleException {

        String subVal = null;
        Vector substitutionValues = new Vector();

        if (obj instanceof Float) {
            subVal = floatFormat((Float) obj, loc);
            substitutionValues.addElement(subVal);
            return (getFormattedString(substitutionValues, loc));
        }

        if (obj instanceof Integer) {
            subVal = intFormat((Integer) obj, loc);
            substitutionValues.addElement(subVal);
            return (getFormattedString(substitutionValues, loc));
        }

        if (obj instanceof String) {

            String str = (String) obj;

            // The whole-number check runs before the dot check, so a plain digit string goes
            // through intFormat and never gains decimals.
            if (BaseDataObject.isNumericString(str)) {
                subVal = intFormat(new Integer(str), loc);
                substitutionValues.addElement(subVal);
                return (getFormattedString(substitutionValues, loc));

            } else {

                int dotIndex = str.indexOf('.');

                // Both conditions must hold; a string with no dot, or one that fails
                // isDecimalString, falls through to the exception.
                if (dotIndex != -1 &&
                        BaseDataObject.isDecimalString(str, dotIndex)) {
                    subVal = floatFormat(new Float(str), loc);
                    substitutionValues.addElement(subVal);

                    return (getFormattedString(substitutionValues, loc));
                }
            }
        }

        throw new FormatterException(1);
    }

    private String floatFormat(Float floatObj, Locale loc)
            throws FormatterException, UnsupportedLocaleException {

        NumberFormat nf = NumberFormat.getNumberInstance(loc);

        // Setting the minimum and maximum to the same count fixes the decimal places: with 2, a
        // value of 3.5 prints as "3.50" and 3.456 is rounded to two places.
        nf.setMaximumFractionDigits(theNumberOfFractionDigits);
        nf.setMinimumFractionDigits(theNumberOfFractionDigits);
        // NumberFormat drops high-order digits beyond this cap instead of failing. With a cap of 3
        // and 2 fraction digits, 1234.5 prints as "234.50" in an English locale.
        nf.setMaximumIntegerDigits(theNumberOfIntegerDigits);

        return (nf.format(floatObj));
    }

    private String intFormat(Integer intObj, Locale loc)
            throws FormatterException, UnsupportedLocaleException {

        NumberFormat nf = NumberFormat.getNumberInstance(loc);

        nf.setMaximumIntegerDigits(theNumberOfIntegerDigits);

        return (nf.format(intObj));
    }
}
