package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* The status of the UPS fan
*/

public class FanStatus {

	/**
	 * Last OID component under the operating status group. Its values are the constants below.
	 */
	private static final String kUniqueOid = "3";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	/** Values */
	public static final int kNormal = 1;
	/**
	 * Values start at 1, not 0, so zero is not a defined fan status.
	 */
	public static final int kFanFailure = 2;
}
