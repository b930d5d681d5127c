package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.lang.reflect.Constructor;

/**
 * This ITranslationMethod will translate using the toClass's constructor that
 * takes the fromClass as a parameter.
 * 
 *  
 */

public class Construction implements ITranslationMethod {
    public static Construction translator = new Construction();

    /**
     * Builds the target through the first working public one-argument constructor whose parameter
     * type accepts the value's runtime class. Returns null when there is none.
     */
    public Object translate(Object aValue, Class fromClass, Class toClass) {
        Object theResult = null;

        Constructor theConstructors[] = toClass.getConstructors();
        int theNumConstructors = theConstructors.length;

        // The loop does not stop on success, so a later matching constructor overwrites an earlier
        // result.
        for (int i = 0; i < theNumConstructors; ++i) {
            // Found a constructor that takes a single parameter only
            if (theConstructors[i].getParameterTypes().length == 1) {
                // got the right constructor to use
                if (theConstructors[i].getParameterTypes()[0].isAssignableFrom(aValue.getClass())) {
                    try {
                        // construct the result
                        theResult = theConstructors[i].newInstance(new Object[] { aValue });
                    } catch (Exception e) {
                        // The first constructor that throws ends the search with null, even if
                        // another constructor would have worked.
                        theResult = null;
                        break;
                    }
                }
            }
        }
        return theResult;
    }
}
