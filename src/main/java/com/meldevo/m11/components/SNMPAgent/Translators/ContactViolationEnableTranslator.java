/*
 * Translates a contact-violation enable flag between Boolean and Integer32. True is 2 and false is
 * 3, in both directions. Any other class pair, and any Integer32 other than 2 or 3, returns null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.Integer32;

public class ContactViolationEnableTranslator implements ITranslationMethod {

    public static ContactViolationEnableTranslator translator = new ContactViolationEnableTranslator();
    
    public ContactViolationEnableTranslator() {
    }

    public Object translate(Object aValue, Class fromClass, Class toClass) {

        Object theResult = null;
        // The switch has no default, so an Integer32 of 1 returns null rather than false.
        if (fromClass == Integer32.class && toClass == Boolean.class && aValue.getClass() == Integer32.class) {
            Integer32 theOriginalInInt32 = (Integer32) aValue;
            switch (theOriginalInInt32.getValue()) {
                case 2:
                    theResult = true;
                    break;
                case 3:
                    theResult = false;
                    break;
            }
        } else if (fromClass == Boolean.class && toClass == Integer32.class && aValue.getClass() == Boolean.class) {
            Boolean theOriginal = (Boolean) aValue;
            // Every Boolean maps to a code, so once the classes match this direction never returns
            // null.
            if (theOriginal.booleanValue() == true) {
                theResult = new Integer32(2);

            } else {
                theResult = new Integer32(3);
            }
        }
        return theResult;
    }
}
