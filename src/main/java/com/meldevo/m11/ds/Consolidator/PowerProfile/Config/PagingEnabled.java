package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class PagingEnabled {

	/* Enabling the paging capability (assuming that a correct paging device
	has been specified). A UPS administrator can temporarily disable paging for
	testing purposes.
	*/
	private static final String kUniqueOid = "10";
	/**
	 * Resolves to "3.8.3.1.10", so the suffix is numeric and must not be read as ordered like a
	 * string.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
