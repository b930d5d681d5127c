/*
 * Holds one ObjectId, made by appending ".2" to the OID of this package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class PowerSuspend
{
    private static final String kUniqueOid = "2";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + PowerSuspend.kUniqueOid);
}
