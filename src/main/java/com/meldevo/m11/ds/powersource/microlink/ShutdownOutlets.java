package com.meldevo.m11.ds.powersource.microlink;

import com.meldevo.m11.arch.ObjectId;

/**
* This table stores outlet group specific settings
*/

public class ShutdownOutlets {

	private static final String kUniqueOid = "2";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
