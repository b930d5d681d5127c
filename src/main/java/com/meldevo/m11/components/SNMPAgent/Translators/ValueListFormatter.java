package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.util.Iterator;
import java.util.Vector;

import org.snmp4j.smi.OctetString;

/**
 * A data translator to concatenate list or repeated values into a string/octetstring
 *
 */
public class ValueListFormatter implements ITranslationMethod
{
    /**
     * Stuff to put at the beginning of the string
     */
    private String thePrefix;
    
    /**
     * String to put between two toString'd items of a list.
     */
    private String theSeparator;
    
    /**
     * Stuff to put at the very end of the string/octetstring
     */
    private String theSuffix;
    
    /**
     * @param prefix - String to put at the beginning of the string/octet string
     * @param separator - String to put between values within a list or value concatenation
     * @param suffix - String to put at the very end of the string/octetstring
     */
    public ValueListFormatter(String prefix, String separator, String suffix)
    {
        thePrefix = prefix;
        theSeparator = separator;
        theSuffix = suffix;
    }

    /**
     * Do the actual translation.  This implementation simply casts everything toString.
     * i.e. the Integer 252 is converted to an octet string "252".
     * @return null on translation failure, the converted translation if possible.
     */
    public Object translate(Object valueFrom, Class fromSnmpType, Class toDmType)
    {
        // What we plan to return
        OctetString result = null;
        
        // Any failure, including a null valueFrom or a null list element, yields null instead of a
        // partial string.
        try
        {
            // Exact class checks: a Vector subclass such as Stack is rejected.
            if ( fromSnmpType == Vector.class && toDmType == OctetString.class && valueFrom.getClass() == Vector.class )
            {
                Vector fromlist = (Vector)valueFrom;
                
                // Set the result to prefix, which may be null, cast to an empty string for our purposes
                String output = new String();
                // A null prefix or suffix is treated as empty, but a null separator is appended as
                // "null".
                if ( thePrefix!=null )
                {
                    output = thePrefix;
                }
                
                // An empty list gives just prefix plus suffix.
                Iterator it = fromlist.iterator();
                while ( it.hasNext() )
                {
                    // Example: prefix "[", separator ",", suffix "]", list of 1 and 2 gives
                    // "[1,2]".
                    output = output + it.next().toString();
                    // Add the separator between items unless we are done. 
                    if ( it.hasNext() )
                    {
                        // Checked after appending, so no separator follows the last item.
                        output = output + theSeparator;    
                    }
                }
                
                if ( theSuffix!=null )
                {
                    output = output + theSuffix;
                }
                
                // finally, set the finished product to be the result
                result = new OctetString(output);
            }
        }
        catch (Exception ex)
        {
            // Don't care
        }
        
        // finally return the octet string
        return result;
    }

}
