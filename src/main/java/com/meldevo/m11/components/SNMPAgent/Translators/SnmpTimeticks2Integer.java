package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.TimeTicks;

/**
 * Converts TimeTicks (hundredths of a second) into an Integer in the units chosen by the divisor.
 */
public class SnmpTimeticks2Integer implements ITranslationMethod 
{
    private int theDivisor;
    
    /**
     * 
     * @param divisor - What to divide the original time by to get it the same units as the MO will be
     * e.g. MO is minutes, Timeticks are 1/100ths second, divisor = 6000 to convert original to minutes
     */
    public SnmpTimeticks2Integer(int divisor)
    {
        // A zero divisor makes translate throw ArithmeticException.
        theDivisor = divisor;
    }
    /**
     * Do the actual translation
     */
    @Override
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType) 
    {
        //What we plan to return
        Integer iresult = null;
        
        // If the From type and To type are what we can handle, then really convert
        if (fromSnmpType == TimeTicks.class &&
                valueFrom.getClass() == TimeTicks.class)
        {
            // Get the original Timeticks
            TimeTicks ticks = (TimeTicks)valueFrom;
            // The long tick count is cast to int, so values above Integer.MAX_VALUE wrap before
            // the division.
            int origTime = (int)ticks.getValue();
            // Divide by the divisor to get the requested units
            iresult = origTime/theDivisor;
        }
        
        // return what we plan on returing
        return iresult;
    }

}
