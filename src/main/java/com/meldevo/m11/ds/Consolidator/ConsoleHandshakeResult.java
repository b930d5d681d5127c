package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class ConsoleHandshakeResult {

	/* The result of trying to communicate with the console, or with a 
	subnet of the console.  Can show connected, not-connected, or 
	connection-limit-reached.
	*/
	private static final String kUniqueOid = "12";
	/**
	 * Built from Group.kOid, so this resolves to "3.8.12"; the suffix has to stay unique among the
	 * siblings under 3.8.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);

	/**
	 * Result codes carried as boxed Integers, presumably so they can be stored directly as row
	 * values.
	 */
	static final public Integer kConnected = new Integer(1);
	static final public Integer kReachedConnectionLimit = new Integer(2);
}
