package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Unregister Broadcast Event method.
 * OID equals Group.kOid.UnregisterBroadcastEvent
 */
public class UnregisterBroadcastEvent  
{
	
	/**
	 * The unique ID (6) that will be appended to the Group OID to form the
	 * OID for this class.
	 */	
	private static final String kUniqueOid = "6";
	
    /**
     * The OID of the UnregisterBroadcastEvent method.
     */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
}
