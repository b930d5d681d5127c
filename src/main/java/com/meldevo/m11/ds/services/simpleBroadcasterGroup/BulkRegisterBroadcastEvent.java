package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Bulk Register Broadcast Event method.
 * OID equals Group.kOid.BulkRegisterBroadcastEvent
 */
public class BulkRegisterBroadcastEvent {
    
    /**
     * The unique ID (9) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "9";

    /**
     * The OID of the BulkRegisterBroadcastEvent method.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
