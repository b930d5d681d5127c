package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class BroadcastEnabled {

	/* Broadcasting enabled, using the broadcast address variable and 
	broadcast type (assuming that the latter is kEntireDomain, 
	kSpecificAddress, or kConnectedUsers). If the broadcast type is 
	0 (broadcasting disabled), then this variable is ignored.
	*/
	private static final String kUniqueOid = "7";
	/**
	 * Resolves to "3.8.3.1.7"; it has no effect while BroadcastType holds 0.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
