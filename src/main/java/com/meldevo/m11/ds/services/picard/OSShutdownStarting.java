package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier that can be used to indicate
 * that the OS is in the process of an immediate shutdown.
 */

public class OSShutdownStarting {

    private static final String kUniqueOid = "19";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
