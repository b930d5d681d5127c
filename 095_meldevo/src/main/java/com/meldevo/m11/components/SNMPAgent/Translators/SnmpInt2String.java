/*
 * Formats an SnmpInt as a decimal string padded with leading zeros to the digit count fixed at
 * construction, returning null for any other class combination.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DecimalFormat;

public class SnmpInt2String implements ITranslationMethod
{
    private int theNumDigits;

    public SnmpInt2String(int numDigits)
    {
        theNumDigits = numDigits;
    }
    
    public Object translate(Object object, Class sourceClass,
        Class destinationClass)
    {
        String result = null;
        
        if (sourceClass == SnmpInt.class && 
            destinationClass == String.class &&
            object.getClass() == SnmpInt.class)
        {
            int theInt = ((SnmpInt)object).intValue();
            // The no-argument DecimalFormat takes the default locale's pattern, so grouping
            // separators can appear: with 3 digits, 7 becomes "007", but 12345 becomes "12,345" in
            // an English locale.
            DecimalFormat theFormat = new DecimalFormat();
            
            theFormat.setMinimumIntegerDigits(theNumDigits);
            result = theFormat.format(theInt);
        }

        return result;
    }
}
