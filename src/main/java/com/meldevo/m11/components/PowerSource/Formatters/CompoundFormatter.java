package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;

import java.util.Locale;
import java.util.Vector;

/**
 * Formats numbers through NumberFormatter under root "<name>.numeric" and translates other strings
 * through the data object's own keys.
 */
public class CompoundFormatter extends BaseResourceFormatter implements IFormatter {

/**
 * theNumberFormatter is a NumberFormatter object available for convenience purposes.
 */
        private NumberFormatter theNumberFormatter;
        
        private String  theDataObjectName;
        
/**
 * Constructor for CompoundFormatter
 */
        public CompoundFormatter(String dataObjectName, int numberOfIntegers, int numberOfFractions)
        {
        theDataObjectName         = dataObjectName;
        // Number keys, including any ".template", sit under "<name>.numeric".
        theNumberFormatter        = new NumberFormatter(dataObjectName+".numeric", numberOfIntegers, numberOfFractions);
        }

/////////////////////////////////////end of CompoundFormatter constructor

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
                Vector aV = new Vector();
                // Only Integer and Float count as numbers; other Number types are rejected below.
                if( (value instanceof Integer) || (value instanceof Float) )
                        {
                        theValueToReturn = theNumberFormatter.format(value, which);
                        }
                else if (value instanceof String)
                        {
                        String aString = (String) value;
                        if (BaseDataObject.isNumericString(aString))
                                {
                                // A numeric string too big for an int throws NumberFormatException
                                // here, which is not a FormatterException.
                                Integer aI = new Integer(aString);
                                theValueToReturn = theNumberFormatter.format(aI, which);
                                }
                       else
                                {
                                int indexOfDot = aString.indexOf('.');
                                // The decimal check is only tried when a dot is present; a string
                                // with no dot and no digits falls through to translation.
                                if( (indexOfDot != -1) && BaseDataObject.isDecimalString(aString, indexOfDot))
                                        {
                                        Float aF = new Float(aString);
                                        theValueToReturn = theNumberFormatter.format(aF, which);
                                        }
                               else
                                        {
//--------------------------------set the resource root to reflect the dataObject name
                                synchronized (this)
                                        {
                                        setResourceRoot(theDataObjectName);
                                        // The word is looked up under "<name>.<value>", and its template
                                        // under "<name>.alpha.template"; the root must change between
                                        // these two steps, so this order matters.
                                        aV.addElement(lookupValue(aString,which));
                                        setResourceRoot(theDataObjectName+".alpha");
                                        theValueToReturn = getFormattedString(aV, which);
                                        }
                                        }
                                }
                        }
                else
                        {
                        // Null and any other type end up here.
                        throw new FormatterException(1);
                        }
                return(theValueToReturn);
                }
}
