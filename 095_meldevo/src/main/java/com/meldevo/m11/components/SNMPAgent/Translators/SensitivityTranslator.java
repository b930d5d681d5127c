/*
 * Converts a sensitivity setting between SNMP integer codes 1 to 4 and the letters "A", "L", "M"
 * and "H", in the direction chosen by the source and destination classes. Each code and its letter
 * translate back to each other. Any class mismatch or unmatched value yields null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class SensitivityTranslator implements ITranslationMethod
{
    /**
     * Shared instance that callers use instead of constructing their own; the class holds no
     * state.
     */
    public static SensitivityTranslator translator =
        new SensitivityTranslator();
       
    public Object translate(Object theObject, Class sourceClass,
            Class destinationClass)
    {
        Object returnObject = null;
        
        if (sourceClass == SnmpInt.class && 
            destinationClass == String.class &&
            theObject.getClass() == SnmpInt.class)
        {
            switch(((SnmpInt)theObject).intValue())
            {
                case 1:
                    returnObject = new String("A");
                    break;
                    
                case 2:
                    returnObject = new String("L");
                    break;
                    
                case 3:
                    returnObject = new String("M");
                    break;
                    
                case 4:
                    returnObject = new String("H");
                    break;
            }
        }
        else if (sourceClass == String.class && 
                 destinationClass == SnmpInt.class &&
                 theObject.getClass() == String.class)
        {
            // Only the first character is read and case matters, so "Hx" maps to 4 while "h" gives
            // null; the string must not be empty.
            switch(((String)theObject).charAt(0))
            {
                case 'A':
                    returnObject = new SnmpInt(1);
                    break;
                    
                case 'L':
                    returnObject = new SnmpInt(2);
                    break;
                    
                case 'M':
                    returnObject = new SnmpInt(3);
                    break;
                    
                case 'H':
                    returnObject = new SnmpInt(4);
                    break;
            }
        }

        return returnObject;
    }

}
