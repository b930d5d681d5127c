package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * 
 * String to SnmpInt32 converter
 *
 */
public class String2SnmpInt implements ITranslationMethod
{
    /**
     * Singleton to this translator.
     */
    public static String2SnmpInt translator = new String2SnmpInt();
    
    /**
     * Translate a String into an Integer32; an unparsable string becomes 0.
     * 
     * @return the converted translation, or null if the types cannot be translated.
     * 
     */
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType)
    {
        // What we plan to return
        Integer32 result = null;
        
        // A null valueFrom throws a NullPointerException here; no catch surrounds this check.
        if ( fromSnmpType == String.class && toDmType == Integer32.class &&
            valueFrom.getClass() == String.class 
            )
        {
            // Stays 0 when the text is not a valid int, including empty, decimal or out-of-range
            // input.
            int intVal = 0;
            try
            {
                intVal = Integer.parseInt((String)valueFrom);   
            }
            catch (Exception ex)
            {
                // Don't care, just use default value
            }
            
            // An Integer32 is always returned once the types match, even if parsing failed.
            result = new Integer32(intVal);
        }
        
        return result;
    }

}
