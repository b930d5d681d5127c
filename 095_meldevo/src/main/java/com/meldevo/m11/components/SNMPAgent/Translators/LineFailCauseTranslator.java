/*
 * Translates a line-failure cause, given as a string whose first character is a code letter, into
 * an SNMP integer. It works in this one direction only. Any other class pair, runtime type or
 * letter returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class LineFailCauseTranslator implements ITranslationMethod
{
    /**
     * Shared instance that callers use instead of constructing their own; the class holds no
     * state.
     */
    public static LineFailCauseTranslator translator =
        new LineFailCauseTranslator();
    
    public Object translate(Object theObject,
                            Class sourceClass,
                            Class destinationClass)
    {
        SnmpInt returnValue = null;
        
        if (sourceClass == String.class &&
            destinationClass == SnmpInt.class &&
            theObject.getClass() == String.class)
        {
            String theCause = (String)theObject;
            
            // Only the first character decides, and matching is case-sensitive, so "Sxx" gives 9
            // while "h" gives null; the string must not be empty. 'L' and 'B' both give 4, and 'K'
            // and 'O' both give 1, so an integer result cannot be mapped back to a single letter.
            switch(theCause.charAt(0))
            {
                case 'H':
                    returnValue = new SnmpInt(2);
                    break;
                    
                case 'L':
                    returnValue = new SnmpInt(4);
                    break;
                    
                case 'K':
                    returnValue = new SnmpInt(1);
                    break;
                    
                case 'S':
                    returnValue = new SnmpInt(9);
                    break;
                    
                case 'B':
                    returnValue = new SnmpInt(4);
                    break;
                    
                case 'T':
                    returnValue = new SnmpInt(7);
                    break;
                    
                case 'R':
                    returnValue = new SnmpInt(10);
                    break;
                    
                case 'O':
                    returnValue = new SnmpInt(1);
                    break;
            }
        }
        
        return returnValue;
    }
}
