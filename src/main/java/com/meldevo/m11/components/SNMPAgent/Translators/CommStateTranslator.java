package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

/**
 * This class represents the Communication state of this 
 * SNMP Agent: an Integer state of 1 becomes Integer32 1,
 * any other state becomes Integer32 2.
 */
public class CommStateTranslator implements ITranslationMethod {

    public static CommStateTranslator translator = new CommStateTranslator();

    /**
     * Returns null unless both the declared classes and the runtime class are Integer. A null
     * value throws NullPointerException.
     */
    public Object translate(Object aValue, Class aFromClass, Class aToClass) {

        Integer32 theInteger32 = null;

        if (aFromClass == Integer.class && aToClass == Integer32.class && aValue.getClass() == Integer.class) {
            Integer theOriginal = (Integer) aValue;
            // Unboxing the Integer for the switch. Every state other than 1, including 0 and
            // negatives, maps to 2.
            switch (theOriginal) {
                case 1:
                    theInteger32 = new Integer32(1);
                    break;
                default:
                    theInteger32 = new Integer32(2);
            }

        }
        return theInteger32;
    }
  
}
