package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Outlet Wake-Up/Turn off time in seconds
*/

public class OutletTimeToGo {

	/**
	 * Suffix "3". The value is remaining seconds for either wake-up or turn-off.
	 */
	private static final String kUniqueOid = "3";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
