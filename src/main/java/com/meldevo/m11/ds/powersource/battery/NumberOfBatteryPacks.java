/*
 * Holds one ObjectId, made by appending ".16" to the OID of the battery package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class NumberOfBatteryPacks 
{
    private static final String kUniqueOid = "16";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + NumberOfBatteryPacks.kUniqueOid);
}
