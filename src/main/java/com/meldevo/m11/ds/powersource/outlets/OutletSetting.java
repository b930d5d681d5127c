package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* The outlet setting - on or off
*/

public class OutletSetting {

	/**
	 * Suffix "26". The outlet suffixes are not contiguous, and transition cause uses "27".
	 */
	private static final String kUniqueOid = "26";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
