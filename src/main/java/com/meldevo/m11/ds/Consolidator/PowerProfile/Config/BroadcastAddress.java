package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class BroadcastAddress {

	/* The IP address used for broadcast messages.
	*/
	private static final String kUniqueOid = "8";
	/**
	 * Resolves to "3.8.3.1.8"; it is only read when BroadcastType is kSpecificAddress.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
