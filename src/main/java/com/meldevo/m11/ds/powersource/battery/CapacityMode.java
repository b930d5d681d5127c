/*
 * Holds one ObjectId, made by appending ".24" to the OID of the battery package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class CapacityMode
{
    private static final String kUniqueOid = "24";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + CapacityMode.kUniqueOid);
}
