package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class EmailEnabled {

	/* Email enabled - 'true' indicates that email alarming is enabled.
	*/
	private static final String kUniqueOid = "3";
	/**
	 * Resolves to "3.8.3.1.3".
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
