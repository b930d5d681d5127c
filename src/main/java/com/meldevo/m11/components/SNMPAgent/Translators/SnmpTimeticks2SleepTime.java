package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.TimeTicks;

/**
 * Translates TimeTicks to a sleep time in seconds, rounded to the
 * closest multiple of 6 minutes
 */
public class SnmpTimeticks2SleepTime implements ITranslationMethod 
{
    
    /**
     * This translation is "singleton" and can be reused
     */
    public static SnmpTimeticks2SleepTime translator = new SnmpTimeticks2SleepTime();
    
    /**
     * Do the actual translation, minimum 6 minutes for any positive value.
     */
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
            // Example: 50000 ticks is 500 s; rounded to 36000 gives 360 s, and 60000 ticks rounds
            // up to 72000, giving 720 s.
            long origTime = ticks.getValue();
            // Minimum 6 minutes, rounding anything less up
            if ( origTime < 36000L && origTime > 0L )
            {
                // 36000 ticks is six minutes; any positive value below it is raised to exactly one
                // step.
                origTime = 36000L;
            }
            // Rounds to the closest multiple of 6 minutes
            long remainder = origTime%36000L;
            // A remainder of half a step or more (18000 ticks, three minutes) rounds up, otherwise
            // down.
            if ( remainder>=18000L )
            {
                origTime += (36000L-remainder);
            }
            else
            {
                origTime -= remainder;
            }
            // Ticks are hundredths of a second, so dividing by 100 gives seconds.
            iresult = (int)(origTime/100L);
        }
        
        // return what we plan on returing
        return iresult;
    }

}
