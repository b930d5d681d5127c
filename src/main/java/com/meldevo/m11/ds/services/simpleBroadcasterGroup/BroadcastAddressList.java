package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Broadcast Address attribute.
 * OID equals Group.kOid.BroadcastAddressList.
 */
public class BroadcastAddressList {
    
    /**
     * The unique ID (1) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "1";

    /**
     * OID of the BroadcastAddressList attribute.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
