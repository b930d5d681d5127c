package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* Power Source shutdown delay in seconds
*/

public class PowerSourceShutdownDelay {

	/**
	 * Suffix "6". The value is in seconds and is the delay that a pending turn-off (suffix "4")
	 * waits on.
	 */
	private static final String kUniqueOid = "6";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
