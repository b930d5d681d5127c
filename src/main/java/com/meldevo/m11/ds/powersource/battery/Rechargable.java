/*
 * Holds one ObjectId, made by appending ".23" to the OID of the battery package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class Rechargable
{
    private static final String kUniqueOid = "23";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + Rechargable.kUniqueOid);
}
