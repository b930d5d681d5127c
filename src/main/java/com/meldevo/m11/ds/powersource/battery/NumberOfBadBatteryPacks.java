/*
 * Holds one ObjectId, made by appending ".12" to the OID of the battery package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class NumberOfBadBatteryPacks
{
    private static final String kUniqueOid = "12";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + NumberOfBadBatteryPacks.kUniqueOid);
}
