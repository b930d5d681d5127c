package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class BroadcastType {

	/* The variable that determines what kind of broadcast to send out in
	the 'User Notice' messages.  It can be:

		0 disable broadcasting
		1. broadcast on each of the other net segments that this ups is
		attached to
		2. send directly to a specific address (see BroadcastAddress)
		3. send messages to all connected users (as determined from the
		result of a 'who' lookup).
	*/
	private static final String kUniqueOid = "9";
	/**
	 * Resolves to "3.8.3.1.9".
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);

	/**
	 * No constant is defined for 0, so disabled has to be tested with a literal 0.
	 */
	static public final int kEntireDomain = 1;
	static public final int kSpecificAddress = 2;
	static public final int kConnectedUsers = 3;
}
