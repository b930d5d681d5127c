package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the enable-broadcaster method.
 * OID equals Group.kOid.EnableBroadcaster.
 */
public class EnableBroadcaster {
    
    /**
     * The unique ID (8) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "8";

    /**
     * The OID of the enable-broadcaster method.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
