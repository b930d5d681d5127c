/*
 * Converts a Float to an SNMP Integer32 by truncating it to a whole number and then multiplying by
 * this instance's multiplier. Any other class pair returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * This ITranslationMethod translates a float value to an SNMP Int32 value.
 * Int32 ranges from -2147483648 up to 2147483647.
 * 
 *  
 */

public class Float2SnmpInt implements ITranslationMethod {
    /**
     * Shared instance with multiplier 1, giving plain truncation.
     */
    static public Float2SnmpInt translator = new Float2SnmpInt(1);

    /**
     * The multiplier is applied after truncation, so with 10 the value 23.7 becomes 230, not 237.
     */
    int theMultiplier = 1;

    public Float2SnmpInt(int aMultiplier) {
        super();

        theMultiplier = aMultiplier;
    }

    public Object translate(Object aValue, Class aTranslatedFromType, Class aTranslatedToType) {
        Integer32 theInt = null;

        if (aTranslatedFromType == Float.class && aTranslatedToType == Integer32.class
                && aValue.getClass() == Float.class) {
            Float theOriginal = (Float) aValue;
            // intValue truncates toward zero. The product below is int arithmetic and wraps on
            // overflow.
            int theTempInt = theOriginal.intValue();
            theInt = new Integer32(theTempInt * theMultiplier);
        }
        return theInt;
    }

}
