package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DecimalFormat;

import org.snmp4j.smi.TimeTicks;

/**
 * Formats TimeTicks as a number string after dividing into the requested units, padded with
 * leading zeros.
 */
public class SnmpTimeticks2String implements ITranslationMethod 
{
    
    private int theDivisor;
    
    private int theNumDigits;
    
    /**
     * 
     * @param divisor - What to divide the original time by to get it the same units as the MO will be
     * e.g. MO is minutes, Timeticks are 1/100ths second, divisor = 6000 to convert original to minutes
     * @param numDigits - Minimum number of integer digits in the resulting string
     */
    public SnmpTimeticks2String(int divisor,int numDigits)
    {
        // A zero divisor makes translate throw ArithmeticException.
        theDivisor = divisor;
        // DecimalFormat pads with leading zeros up to this count; it does not truncate longer
        // numbers.
        theNumDigits = numDigits;
    }
    /**
     * Do the actual translation
     */
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType) 
    {
        //What we plan to return
        String result = null;
        
        // If the From type and To type are what we can handle, then really convert
        if (fromSnmpType == TimeTicks.class &&
            toDmType == String.class &&
                valueFrom.getClass() == TimeTicks.class)
        {
            // Get the original Timeticks
            TimeTicks ticks = (TimeTicks)valueFrom;
            // Integer division truncates: 5999 ticks with divisor 6000 gives 0.
            long origTime = ticks.getValue();
            // Divide by the divisor to get the requested units
            origTime = origTime/theDivisor;
            
            // The default-locale DecimalFormat uses grouping, so it is turned off to keep 12345 as
            // "12345".
            DecimalFormat formatter = new DecimalFormat();
            
            formatter.setGroupingUsed(false);
            formatter.setMinimumIntegerDigits(theNumDigits);

            // Example: 30000 ticks, divisor 6000, numDigits 2 gives "05".
            result = formatter.format(origTime);
        }
        
        // return what we plan on returing
        return result;
    }



}
