package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Formats Integer, Float or numeric strings with fixed integer and fraction digit limits, then
 * fills the template at the root.
 */
public class NumberFormatter extends BaseResourceFormatter implements IFormatter {

        private int theNumberOfIntegerDigits;
        private int theNumberOfFractionDigits;

/**
 * Constructor for NumberFormatter
 */
        public NumberFormatter(String numberName, int numberOfIntegers, int numberOfFractions)
        {
        theNumberOfIntegerDigits  = numberOfIntegers;
        theNumberOfFractionDigits = numberOfFractions;
        // Callers such as CompoundFormatter pass "<name>.numeric" here.
        setResourceRoot(numberName);
        }

/////////////////////////////////////end of NumberFormatter constructor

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
                Vector aVector = new Vector();

                if (value instanceof Float)
                        {
                        aVector.addElement(floatFormat((Float) value, which));
                        }
                else if (value instanceof Integer)
                        {
                        aVector.addElement(intFormat((Integer) value, which));
                        }
                else if (value instanceof String)
                        {
                        String aString = (String) value;
                        // A numeric string beyond the int range throws NumberFormatException
                        // rather than a FormatterException.
                        if (BaseDataObject.isNumericString(aString))
                                {
                                Integer theInteger = new Integer(aString);
                                aVector.addElement(intFormat(theInteger, which));
                                }
                        else
                                {
                                int indexOfDot = aString.indexOf('.');
                                if( (indexOfDot != -1) && BaseDataObject.isDecimalString(aString, indexOfDot))
                                        {
                                        Float theFloat = new Float(aString);
                                        aVector.addElement(floatFormat(theFloat, which));
                                        }
                                else
                                        {
                                        // Strings that are not numbers are rejected, unlike in
                                        // CompoundFormatter, which translates them.
                                        throw new FormatterException(1);
                                        }
                                }
                        }
                else
                        {
                        throw new FormatterException(1);
                        }
                // The number fills the first "##" of "<root>.template", or is returned alone when
                // that key is missing.
                theValueToReturn = getFormattedString(aVector, which);
                return(theValueToReturn);
                }


        private String floatFormat(Float aFloat, Locale which) throws FormatterException, UnsupportedLocaleException
                {
                NumberFormat theNumberFormatter = NumberFormat.getNumberInstance(which);
                // Min and max are set equal, so with 2 digits 3.5 prints as "3.50".
                theNumberFormatter.setMaximumFractionDigits(theNumberOfFractionDigits);
                theNumberFormatter.setMinimumFractionDigits(theNumberOfFractionDigits);
                // Leading digits beyond the limit are cut: with a limit of 2, 123.4 shows as
                // "23.4" and its fraction digits follow the limit set above.
                theNumberFormatter.setMaximumIntegerDigits(theNumberOfIntegerDigits);
                return(theNumberFormatter.format(aFloat));
                }

        private String intFormat(Integer anInteger, Locale which) throws FormatterException, UnsupportedLocaleException
                {
                NumberFormat theNumberFormatter = NumberFormat.getNumberInstance(which);
                // The same high-order truncation applies: with a limit of 3, 12345 shows as "345".
                theNumberFormatter.setMaximumIntegerDigits(theNumberOfIntegerDigits);
                return(theNumberFormatter.format(anInteger));
                }

}
