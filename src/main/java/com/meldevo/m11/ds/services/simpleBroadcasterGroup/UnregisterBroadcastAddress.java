package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for unregister broadcast address method.
 * OID equals Group.kOid.UnregisterBroadcastAddress.
 */
public class UnregisterBroadcastAddress  
{
	
	/**
	 * The unique ID (5) that will be appended to the Group OID to form
	 * OID for this class.
	 */	
	private static final String kUniqueOid = "5";
	
    /**
     * OID of unregister broadcast address method.
     */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
