/*
 * Converts a Float to an SNMP Gauge32 by truncating it to a whole number and then multiplying by
 * this instance's multiplier. Any other class pair returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Gauge32;

/**
 * This ITranslationMethod translates a float value to an SNMP Gauge32 value.
 * Gauge32 ranges from 0 to 4294967295.
 * 
 *  
 */

public class Float2SnmpGauge implements ITranslationMethod {
    /**
     * Shared instance with multiplier 1, giving plain truncation.
     */
    static public Float2SnmpGauge translator = new Float2SnmpGauge(1);

    /**
     * The multiplier is applied after truncation, so with 10 the value 23.7 becomes 23 and then
     * 230, not 237.
     */
    int theMultiplier = 1;

    public Float2SnmpGauge(int aMultiplier) {
        super();

        theMultiplier = aMultiplier;
    }

    public Object translate(Object aValue, Class aTranslatedFromType, Class aTranslatedToType) {
        Gauge32 theGaugeInt = null;

        if (aTranslatedFromType == Float.class && aTranslatedToType == Gauge32.class
                && aValue.getClass() == Float.class) {
            Float theOriginal = (Float) aValue;
            // longValue truncates toward zero, so -2.9 becomes -2.
            long theTempInt = theOriginal.longValue();
            theGaugeInt = new Gauge32(theTempInt * theMultiplier);
        }
        return theGaugeInt;
    }
}
