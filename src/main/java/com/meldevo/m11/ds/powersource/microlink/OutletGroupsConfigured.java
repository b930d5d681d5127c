package com.meldevo.m11.ds.powersource.microlink;

import com.meldevo.m11.arch.ObjectId;

/**
* Number of outlet groups configured
*/

public class OutletGroupsConfigured {

	private static final String kUniqueOid = "3";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
