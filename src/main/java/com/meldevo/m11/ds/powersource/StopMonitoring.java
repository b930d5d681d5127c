/*
 * Holds one ObjectId, made by appending ".1" to the OID of the powersource package's Group at
 * class initialization.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public class StopMonitoring
{
    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + StopMonitoring.kUniqueOid);
}
