package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Remove custom time setting and restore the default values
*/

public class OutletRestoreDefaults {

	/**
	 * Suffix "7". This OID has no value constants, unlike its sibling timing settings.
	 */
	private static final String kUniqueOid = "7";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
