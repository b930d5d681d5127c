package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Describes the last outlet transition cause
*/

public class OutletTransitionCause {

	/**
	 * Suffix "27", directly after the outlet setting at "26".
	 */
	private static final String kUniqueOid = "27";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
