package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the version of the operating
 * system that is running on the control appliance.
 */
public class OSVersion {

    private static final String kUniqueOid = "26";

    /**
     * The unique object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

} // OSVersion
