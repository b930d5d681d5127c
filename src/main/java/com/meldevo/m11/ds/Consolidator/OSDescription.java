package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class OSDescription {

	/* This is a string that helps describe the system that this agent
	is running on.
	*/
	private static final String kUniqueOid = "11";
	/**
	 * Resolves to "3.8.11".
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
