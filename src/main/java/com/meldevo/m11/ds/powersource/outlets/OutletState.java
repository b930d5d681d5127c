package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Outlet State - On, Off
*/

public class OutletState {

	/**
	 * Suffix "2" holds the reported state, while suffix "26" holds the configured setting.
	 */
	private static final String kUniqueOid = "2";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
