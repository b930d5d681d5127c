/*
 * Holds one ObjectId, made by appending ".5" to the OID of the operatingSystemGroup package's
 * Group at class initialization.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class IsPowerOffCapable
{
    private static final String kUniqueOid = "5";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + IsPowerOffCapable.kUniqueOid);
}
