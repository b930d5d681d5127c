/*
 * Holds one ObjectId, made by appending ".13" to the OID of the shutdown package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class DeviceVerifiedShutdown
{
    private static final String kUniqueOid = "13";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + DeviceVerifiedShutdown.kUniqueOid);
}
