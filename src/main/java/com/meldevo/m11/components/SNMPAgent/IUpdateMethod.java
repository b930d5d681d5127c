/*
 * Writes data under an ObjectId given its original type; true means the update succeeded.
 */
package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.ObjectId;

public interface IUpdateMethod
{
    public boolean update( ObjectId oid, Object theData, Class originalType );
}
