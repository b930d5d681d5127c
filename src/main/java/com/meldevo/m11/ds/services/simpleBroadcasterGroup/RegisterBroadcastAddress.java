package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the register broadcast address method.
 * OID equals Group.kOid.RegisterBroadcastAddress.
 */
public class RegisterBroadcastAddress {
	
	/**
	 * The unique ID (3) that will be appended to the Group OID to form the
	 * OID for this class.
	 */    	
	private static final String kUniqueOid = "3";

	/**
	 * The OID of the register broadcast address method.
	 */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
