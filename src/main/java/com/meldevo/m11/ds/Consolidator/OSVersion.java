package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class OSVersion {

	/* This is a string that helps describe the system that this agent
	is running on.
	*/
	private static final String kUniqueOid = "17";
	/**
	 * Resolves to "3.8.17", a separate row from OSDescription even though both describe the host
	 * system.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
