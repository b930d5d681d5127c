/*
 * Converts an Integer to an SNMP Integer32, multiplied by this instance's multiplier. Any other
 * class pair, or an aValue that is not exactly an Integer, returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * This ITranslationMethod translates an Integer value to an SNMP Int32 value.
 * Int32 ranges from -2147483648 up to 2147483647.
 * 
 *  
 */

public class Integer2SnmpInt implements ITranslationMethod {
    /**
     * Shared instance with multiplier 1, which passes the value through unchanged.
     */
    static public Integer2SnmpInt translator = new Integer2SnmpInt(1);

    /**
     * The scale factor applied to each value. For example, with 100 the value 5 becomes 500.
     */
    int theMultiplier = 1;

    public Integer2SnmpInt(int aMultiplier) {
        super();

        theMultiplier = aMultiplier;
    }

    public Object translate(Object aValue, Class aTranslatedFromType, Class aTranslatedToType) {
        Integer32 theGaugeInt = null;

        if (aTranslatedFromType == Integer.class && aTranslatedToType == Integer32.class
                && aValue.getClass() == Integer.class) {
            Integer theOriginal = (Integer) aValue;
            int theTempInt = theOriginal.intValue();
            // The product is int arithmetic, so large values wrap on overflow before the Integer32
            // is built.
            theGaugeInt = new Integer32(theTempInt * theMultiplier);
        }
        return theGaugeInt;
    }
}
