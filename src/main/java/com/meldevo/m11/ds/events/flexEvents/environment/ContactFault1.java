package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is this package's Group.kOid plus ".1". Faults use suffixes 1 to 4 and the matching
 * normal events use 5 to 8, so contact n pairs with n+4.
 */
public class ContactFault1 {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has occurred
    * on contact one.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
