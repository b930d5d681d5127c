/*
 * Holds one ObjectId, made by appending ".1" to the OID of this package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class Name
{
    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + Name.kUniqueOid);
}
