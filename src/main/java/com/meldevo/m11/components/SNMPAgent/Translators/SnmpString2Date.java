package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.snmp4j.smi.OctetString;

/**
 * SnmpString to Date translator, assumes US definition of date strings
 */
public class SnmpString2Date implements ITranslationMethod
{
    /**
     * "Static singleton" of this class.  Reusable
     */
    public static SnmpString2Date translator = new SnmpString2Date();

    /**
     * Translation method.
     */
    @Override
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType) 
    {
        // What we plan to return
        Date result = null;
        
        // A null valueFrom throws here and is swallowed below, so the result stays null.
        try
        {
            // If the types are consistent with what we can do then go ahead
            if (fromSnmpType == OctetString.class &&
                toDmType == Date.class &&
                valueFrom.getClass() == OctetString.class )
            {
                // Convert the Snmp time to something that we can interpret
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
                // Only a US short-form date such as 1/31/24 parses; any other text fails and
                // yields null.
                result = dateFormat.parse(((OctetString)valueFrom).toString());
            }
        }
        catch (Exception ex)
        {
            // Don't care
        } 
        
        // Null means either the types did not match or the string could not be parsed.
        return result; 
    }

}
