/*
 * Holds one ObjectId, made by appending ".25" to the OID of the battery package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class LoadCurrent 
{
    private static final String kUniqueOid = "25";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + LoadCurrent.kUniqueOid);
}
