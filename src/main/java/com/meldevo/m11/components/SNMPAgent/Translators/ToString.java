package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.OctetString;

/**
 * 
 * Generic translaion of an Snmp variable to a String
 *
 */
public class ToString implements ITranslationMethod 
{
    /**
     * Singleton to this translator.
     */
    public static ToString translator = new ToString();

    /**
     * Translate an OctetString into a String using its toString.
     * 
     * @return the converted translation, or null if the types cannot be translated.
     */
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType)
    {
        // What we plan to return
        String result = null;
        
        // The catch turns a null valueFrom into a null result instead of an exception.
        try
        {
            if ( fromSnmpType == OctetString.class && toDmType == String.class &&
                 valueFrom.getClass() == OctetString.class )
            {
                // The text comes from OctetString.toString, not raw bytes, so the exact form
                // depends on that library method.
                result = valueFrom.toString();
            }
        }
        catch (Exception ex)
        {
            // Don't care, just use default value
        }
        
        return result;
    }

}
