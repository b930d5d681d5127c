package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* The integer represents Power Source turn off time remaining in seconds.
*/

public class PowerSourceTurnOffTime {

	/**
	 * Suffix "5". The value holds the seconds remaining until power source turn off.
	 */
	private static final String kUniqueOid = "5";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
