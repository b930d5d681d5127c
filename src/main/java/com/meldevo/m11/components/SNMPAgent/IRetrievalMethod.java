/*
 * Reads the value stored under an ObjectId, asking for the given type.
 */
package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.ObjectId;

public interface IRetrievalMethod
{
    public Object retrieve( ObjectId oid, Class requestedType );
}
