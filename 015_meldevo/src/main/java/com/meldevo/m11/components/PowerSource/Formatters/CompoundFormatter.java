/*
 * Formats one value of a named data object for a locale, sending numbers to a NumberFormatter and
 * other strings through a word lookup and a template. Integer and Float values go straight to the
 * number formatter. Strings are parsed as an integer or a decimal when they test as such. Any
 * other string is passed to lookupValue with the data object name as root, and the result is
 * merged into the template read under the ".alpha" sub-root. Values of any other type raise
 * FormatterException.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;

import java.util.Locale;
import java.util.Vector;

public class CompoundFormatter extends BaseResourceFormatter implements IFormatter
{
    private String          theDataObjectName;
    private NumberFormatter theNumberFormatter;
    
    public CompoundFormatter(
        String  data_object_name,
        int     integer_size,
        int     decimal_size
    )
    {
        super();
        
        // Kept so the resource root can be reset on every word lookup, because the root is shared,
        // mutable inherited state.
        theDataObjectName = data_object_name;
            
        // Numbers use their own ".numeric" sub-root, separate from the ".alpha" one used for word
        // templates.
        theNumberFormatter = new NumberFormatter(
            data_object_name+".numeric",
            integer_size,
            decimal_size
        );
    }
    
    public String format(
        Object  value
    )
    throws
        FormatterException,
        UnsupportedLocaleException
    {
        // Without a locale, the JVM default locale is used.
        return(format(value,Locale.getDefault()));
    }
    
    public String format(
        Object  value,
        Locale  locale
    )
    throws
        FormatterException,
        UnsupportedLocaleException
    {
        String message;
              
        if((value instanceof Integer) ||
           (value instanceof Float))
        {
            message = theNumberFormatter.format(value,locale);
        }
        else if(value instanceof String)
        {
            String value_string = (String) value;

            if(BaseDataObject.isNumericString(value_string))
            {
                message = theNumberFormatter.format(
                    new Integer(value_string),
                    locale
                );
            }
            else
            {
                // A string like "3.5" fails the integer test and contains a '.'; if
                // isDecimalString accepts it, it is formatted as a Float.
                int decimal_position = value_string.indexOf('.');

                if(
                    (decimal_position != -1) &&
                    (BaseDataObject.isDecimalString(value_string,decimal_position))
                )
                {
                    message = theNumberFormatter.format(
                        new Float(value_string),
                        locale
                    );
                }
                else
                {
                    // Will need to be more complex
                    // when the data object includes
                    // more than just numeric strings
                    // and word templates
                    // The root is set and used under one lock, so a concurrent call cannot
                    // change it between the two steps.
                    synchronized(this)
                    {
                    // The root is set before each lookup because the previous word lookup left it
                    // ending in ".alpha".
                    setResourceRoot(theDataObjectName);

                    Vector template_variable = new Vector();

                    template_variable.addElement(
                        lookupValue(
                            value_string,
                            locale
                        )
                    );

                    setResourceRoot(theDataObjectName + ".alpha");

                    // The looked-up word is the only item, so it fills just the first marker of
                    // the template.
                    message = templateReplace(
                        getTemplate(locale),
                        template_variable
                    );
                    }
                }
            }
        }
        else
        {
            // Error code 1 covers any value that is not an Integer, Float or String, including
            // null, which fails every instanceof test.
            throw new FormatterException(1);
        }

        return(message);
    }
}
