/*
 * Converts a decimal string into SNMP TimeTicks by scaling the parsed integer by a fixed
 * multiplier.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.TimeTicks;

public class String2SnmpTimeticks implements ITranslationMethod
{
    int theMultiplier = 1;
    
    public String2SnmpTimeticks(int multiplier)
    {
        theMultiplier = multiplier;
    }
    
    /**
     * Timeticks are hundredths of a second, so 6000 per unit reads the string as minutes: "5"
     * becomes 30000 ticks.
     */
    public static String2SnmpTimeticks MinuteTranslator = new String2SnmpTimeticks(6000);
    
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType)
    {
        // What we plan to return
        TimeTicks result = null;
        
        if ( fromSnmpType == String.class && toDmType == TimeTicks.class &&
            valueFrom.getClass() == String.class 
            )
        {
            // Stays 0 if parsing fails, so "abc" yields TimeTicks of 0 rather than null.
            int ticks = 0;
            try
            {
                ticks = Integer.parseInt((String)valueFrom);

            }
            catch (Exception ex)
            {
                //Don't care
            }
            result = new TimeTicks(ticks*theMultiplier);
        }
        
        // Null when the argument types are not String to TimeTicks.
        return result;
    }

}
