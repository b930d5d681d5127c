/*
 * Maps automatic-test settings in both directions between String labels and Integer32 codes. The
 * direction is selected by exact class matching on the declared and runtime types. The two
 * directions are not symmetric. Integer32 to String returns null for any code outside 2 to 5.
 * String to Integer32 never returns null once the classes match, because it falls back to 1.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * This class is an ITranslationMethod and will translate between String types
 * and the Integer32 types used in the SNMP agent.
 * 
 * (String Integer): 336-2, 168-3, ON-4, OFF-5, anything else-1
 *  
 */

public class AutomaticTestTranslator implements ITranslationMethod {

    /**
     * Shared instance. The class holds no state, so one instance can serve every caller.
     */
    public static AutomaticTestTranslator translator = new AutomaticTestTranslator();

    public AutomaticTestTranslator() {
        super();
    }

    public Object translate(Object aValue, Class fromClass, Class toClass) {
        Object theResult = null;

        // Convert Integer32 to String
        if (fromClass == Integer32.class && toClass == String.class && aValue.getClass() == Integer32.class) {
            Integer32 theOriginalInFullResolution = (Integer32) aValue;

            // Code 1 has no case and yields null. That code is the String direction's fallback, so
            // an unknown label maps to 1 and then back to null.
            switch (theOriginalInFullResolution.getValue()) {
                case 2:
                    theResult = new String("336");
                    break;
                case 3:
                    theResult = new String("168");
                    break;
                case 4:
                    theResult = new String("ON");
                    break;
                case 5:
                    theResult = new String("OFF");
                    break;
                default:
                    theResult = null;
            }
        }
        // Convert String to Integer32
        else if (fromClass == String.class && toClass == Integer32.class && aValue.getClass() == String.class) {
            String theTempAvailableValueStatus = (String) aValue;
            // The equals comparisons are exact and case-sensitive. For example, "on" or " ON"
            // reaches the final else branch and becomes 1.
            if (theTempAvailableValueStatus.equals("OFF")) {
                theResult = new Integer32(5);
            } else if (theTempAvailableValueStatus.equals("ON")) {
                theResult = new Integer32(4);
            } else if (theTempAvailableValueStatus.equals("168")) {
                theResult = new Integer32(3);
            } else if (theTempAvailableValueStatus.equals("336")) {
                theResult = new Integer32(2);
            } else {
                theResult = new Integer32(1);
            }
        }
        return theResult;
    }
}
