/*
 * Unwraps an SnmpInt into an Integer with the same value; the destination class is not checked,
 * and any other source class or runtime type returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class SnmpInt2Integer implements ITranslationMethod
{
    public static SnmpInt2Integer translator = new SnmpInt2Integer();
    
    public Object translate(Object object, Class sourceClass,
        Class destinationClass)
    {
        Integer result = null;
        
        if (sourceClass == SnmpInt.class && 
            object.getClass() == SnmpInt.class)
        {
            result = new Integer(((SnmpInt)object).intValue());
        }

        return result;
    }
}
