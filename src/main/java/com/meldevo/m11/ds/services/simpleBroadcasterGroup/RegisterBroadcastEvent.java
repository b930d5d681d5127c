package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Register Broadcast Event method.
 * OID equals Group.kOid.RegisterBroadcastEvent
 */
public class RegisterBroadcastEvent  
{

	/**
	 * The unique ID (4) that will be appended to the Group OID to form the
	 * OID for this class.
	 */

	private static final String kUniqueOid = "4";

    /**
     * The OID of the RegisterBroadcastEvent method.
     */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
