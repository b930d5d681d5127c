/*
 * Converts an alarm-delay setting in either direction between an SNMP integer code and a
 * one-character string, through the shared instance in the static field. The source and
 * destination classes given by the caller pick the direction. Any unmatched class or value yields
 * null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class AlarmDelayTranslator implements ITranslationMethod
{
    /**
     * Shared instance that callers use instead of constructing their own; the class holds no
     * state, so one object serves every caller.
     */
    public static AlarmDelayTranslator translator = new AlarmDelayTranslator();
       
    public Object translate(Object theObject, Class sourceClass,
            Class destinationClass)
    {
        Object returnObject = null;
        
        // The declared classes and the object's runtime class must all match exactly, so a
        // subclass of SnmpInt or a mismatched pair skips both branches and returns null.
        if (sourceClass == SnmpInt.class && 
            destinationClass == String.class &&
            theObject.getClass() == SnmpInt.class)
        {
            // Codes 1, 2 and 3 become "0", "L" and "N"; any other code leaves the result null.
            switch(((SnmpInt)theObject).intValue())
            {
                case 1:
                    returnObject = new String("0");
                    break;
                    
                case 2:
                    returnObject = new String("L");
                    break;
                    
                case 3:
                    returnObject = new String("N");
                    break;
            }
        }
        else if (sourceClass == String.class && 
                 destinationClass == SnmpInt.class &&
                 theObject.getClass() == String.class)
        {

            // Only the first character is read, so "LX" maps the same as "L", and the string must
            // not be empty. Both '0' and 'T' give 1, so a "T" translated to an integer and back
            // comes out as "0".
            switch(((String)theObject).charAt(0))
            {
                case '0':
                    returnObject = new SnmpInt(1);
                    break;
                    
                case 'T':
                    returnObject = new SnmpInt(1);
                    break;
                    
                case 'N':
                    returnObject = new SnmpInt(3);
                    break;
                    
                case 'L':
                    returnObject = new SnmpInt(2);
                    break;
            }
        }

        return returnObject;
    }

}
