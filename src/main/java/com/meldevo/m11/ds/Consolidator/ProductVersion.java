package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class ProductVersion {

	/* This is the internal build number for the software running on this
	server.
	*/
	private static final String kUniqueOid = "10";
	/**
	 * Resolves to "3.8.10".
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
