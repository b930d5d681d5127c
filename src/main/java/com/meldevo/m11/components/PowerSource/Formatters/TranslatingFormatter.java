package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Translates keys into text under a fixed root, then fills the root's template.
 */
public class TranslatingFormatter extends BaseResourceFormatter implements IFormatter {

/**
 * Constructor for TranslatingFormatter
 */
        public TranslatingFormatter(String resourceName)
        {
        setResourceRoot(resourceName);
        }

/////////////////////////////////////end of TranslatingFormatter constructor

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
                // This text is never returned: every other path either overwrites it or throws.
                String theValueToReturn = new String("An error occurred");
                Vector aVector = new Vector();

                if (value instanceof Integer)
                        {
                        aVector.addElement(lookupValue(((Integer)value).toString(), which));
                        }
                else if (value instanceof String)
                        {
                        // Trimmed so that stray blanks do not miss the key; the Integer, Boolean
                        // and Vector keys are not trimmed.
                        aVector.addElement(lookupValue(((String) value).trim(), which));
                        }
                else if (value instanceof Boolean)
                        {
                        // The keys are "<root>.true" and "<root>.false".
                        aVector.addElement(lookupValue(((Boolean)value).toString(), which));
                        }
                else if (value instanceof Vector)
                        {
                        for (Enumeration e = ((Vector)value).elements() ; e.hasMoreElements() ;) 
                                {
                                // Every element must be a String; each one fills the next "##" in
                                // the template, in order.
                                aVector.addElement(lookupValue((String) e.nextElement(), which));
                                }                        
                        }                        
                else
                        {
                        throw new FormatterException(1);
                        }
                // With no template, only the first translation is returned and the rest are
                // dropped.
                theValueToReturn = getFormattedString(aVector, which);
                return(theValueToReturn);
                }

}
