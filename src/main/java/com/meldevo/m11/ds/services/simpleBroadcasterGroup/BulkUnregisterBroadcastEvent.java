package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Bulk Unregister Broadcast Event method.
 * OID equals Group.kOid.BulkUnregisterBroadcastEvent.
 */
public class BulkUnregisterBroadcastEvent {
    
    /**
     * The unique ID (10) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "10";

    /**
     * The OID of the BulkUnregisterBroadcastEvent method.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
