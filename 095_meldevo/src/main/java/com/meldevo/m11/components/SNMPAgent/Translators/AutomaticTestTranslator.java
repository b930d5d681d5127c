/*
 * Maps an automatic-test setting between SNMP integer codes 1 to 5 and three-character strings, in
 * the direction chosen by the source and destination classes. Code 1 has no string form and
 * translates to null, while any unrecognised string translates back to code 1, so code 1 is the
 * catch-all in both directions. A mismatched class pair or runtime type returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

public class AutomaticTestTranslator implements ITranslationMethod
{
    public static AutomaticTestTranslator translator =
        new AutomaticTestTranslator();
       
    public Object translate(Object theObject, Class sourceClass,
            Class destinationClass)
    {
        Object returnObject = null;
        
        if (sourceClass == SnmpInt.class && 
            destinationClass == String.class &&
            theObject.getClass() == SnmpInt.class)
        {
            // Codes 2, 3, 4 and 5 give "336", "168", "ON " and "OFF"; code 1 and every other code
            // give null, which a caller cannot tell apart from a refused translation.
            switch(((SnmpInt)theObject).intValue())
            {
                case 1:
                    returnObject = null;
                    break;
                    
                case 2:
                    returnObject = new String("336");
                    break;
                    
                case 3:
                    returnObject = new String("168");
                    break;
                    
                case 4:
                    // The trailing space keeps this value three characters long like the others,
                    // and the reverse branch matches it only with the space included.
                    returnObject = new String("ON ");
                    break;

                case 5:
                    returnObject = new String("OFF");
                    break;
                    
                default:
                    returnObject = null;
            }
        }
        else if (sourceClass == String.class && 
                 destinationClass == SnmpInt.class &&
                 theObject.getClass() == String.class)
        {
            String theString = (String)theObject;
           
            // Matching is exact and case-sensitive: "ON" without the space, or "off", falls
            // through to code 1.
            if (theString.equals("OFF"))
            {
                returnObject = new SnmpInt(5);
            }
            else if (theString.equals("ON "))
            {
                returnObject = new SnmpInt(4);
            }
            else if (theString.equals("168"))
            {
                returnObject = new SnmpInt(3);
            }
            else if (theString.equals("336"))
            {
                returnObject = new SnmpInt(2);
            }
            else
            {
                returnObject = new SnmpInt(1);
            }
        }

        return returnObject;
    }

}
