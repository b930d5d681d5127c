package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Broadcast Event List attribute.
 * OID equals Group.kOid.BroadcastEventList.
 */
public class BroadcastEventList {
    
    /**
     * The unique ID (7) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "7";

    /**
     * The OID of the BroadcastEventList attribute.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
