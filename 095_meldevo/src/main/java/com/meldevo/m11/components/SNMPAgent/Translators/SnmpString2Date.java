/*
 * Parses an SNMP string as a date in the default locale's short date style, returning null when
 * the classes do not match or the text cannot be parsed.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpString;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DateFormat;
import java.util.Date;

public class SnmpString2Date implements ITranslationMethod
{
    public static SnmpString2Date translator = new SnmpString2Date();
    
    public Object translate(Object object, Class sourceClass,
        Class destinationClass)
    {
        Date theDate = null;
        
        try
        {
            if (sourceClass == SnmpString.class && 
                destinationClass == Date.class &&
                object.getClass() == SnmpString.class)
            {
                // The accepted format follows the default locale, so the same text can parse
                // differently, or not at all, under another locale. parse only needs a valid date
                // at the start of the text, so trailing characters are ignored.
                DateFormat theFormatter =
                    DateFormat.getDateInstance(DateFormat.SHORT);

                theDate = theFormatter.parse(((SnmpString)object).toString());
            }
        }
        // If the String cannot be converted to a Date, null is returned.
        catch (Exception e)
        {
            // do nothing
        }

        return theDate;
    }
}
