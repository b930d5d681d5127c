/*
 * Retrieval method that returns the value given at construction, unchanged, for every OID and
 * target class.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

public class Hardcoded<T> implements IRetrievalMethod {
    Object theValue = null;

    public Hardcoded(Object aValue) {
        super();
        theValue = aValue;
    }

    public Object retrieve(ObjectId objectId, Class targetClass) {
        return theValue;
    }
}
