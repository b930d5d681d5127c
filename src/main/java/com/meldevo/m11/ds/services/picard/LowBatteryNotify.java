package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier that can be used to initiate a
 * shutdown when low battery on master inverter signal is seen.
 */

public class LowBatteryNotify {

    private static final String kUniqueOid = "32";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
