/*
 * Retrieval method that ignores the requested OID and expected type and returns the value given to
 * its constructor, which may be null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

public class Hardcoded implements IRetrievalMethod
{
    Object theValue = null;
    
    public Hardcoded(Object theValue)
    {
        this.theValue = theValue;
    }
    
    public Object retrieve(ObjectId oid, Class expectedType)
    {
        return theValue;
    }

}
