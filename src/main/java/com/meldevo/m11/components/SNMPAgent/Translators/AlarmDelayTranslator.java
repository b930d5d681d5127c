/*
 * Translates alarm-delay settings in both directions between single-character String codes and
 * Integer32 values. The direction is chosen from the fromClass/toClass pair and the runtime class
 * of aValue. Any other class pair, or a value with no matching case, returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * This ITranslationMethod translates between a String type of alarm
 * settings and an Integer32 type of alarm settings.
 * 
 * (String Integer): 0-1, L-2, N-3, T-1
 * 
 */

public class AlarmDelayTranslator implements ITranslationMethod {

    /**
     * Shared instance. The class holds no state, so one instance can serve every caller.
     */
    public static AlarmDelayTranslator translator = new AlarmDelayTranslator();

    public AlarmDelayTranslator() {
        super();
    }

    /**
     * Each class check uses ==, so subclasses and mismatched declared types return null. When the
     * declared classes match, a null aValue throws NullPointerException at getClass().
     */
    public Object translate(Object aValue, Class fromClass, Class toClass) {
        Object theResult = null;

        // Convert Integer32 to String
        if (fromClass == Integer32.class && toClass == String.class && aValue.getClass() == Integer32.class) {
            Integer32 theOriginalInFullResolution = (Integer32) aValue;

            // Integer32 1 gives "0", 2 gives "L" and 3 gives "N". There is no default, so a value
            // such as 4 leaves the result null.
            switch (theOriginalInFullResolution.getValue()) {
                case 1:
                    theResult = new String("0");
                    break;
                case 2:
                    theResult = new String("L");
                    break;
                case 3:
                    theResult = new String("N");
                    break;
            }
        }
        // Convert String to Integer32
        else if (fromClass == String.class && toClass == Integer32.class && aValue.getClass() == String.class) {
            String theOriginal = (String) aValue;
            // Only the first character is read, so "Long" maps like "L" to 2. Both '0' and 'T' map
            // to 1, which translates back to "0", so 'T' does not survive a round trip. An empty
            // string makes charAt throw StringIndexOutOfBoundsException.
            switch (theOriginal.charAt(0)) {
                case '0':
                    theResult = new Integer32(1);
                    break;
                case 'L':
                    theResult = new Integer32(2);
                    break;
                case 'N':
                    theResult = new Integer32(3);
                    break;
                case 'T':
                    theResult = new Integer32(1);
                    break;
            }
        }
        return theResult;
    }
}
