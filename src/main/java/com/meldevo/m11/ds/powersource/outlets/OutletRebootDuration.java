package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* This is a duration in seconds for which the outlet must be off to perform a
* reboot cycle
*/

public class OutletRebootDuration {

	/**
	 * Suffix "6". The adjust codes below are operations, not durations, in seconds.
	 */
	private static final String kUniqueOid = "6";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	/** Values */
	public static final int kIncrementBy1 = 0;
	/**
	 * Step operations change the stored seconds by 1 or 10. Code 4 sets the value directly.
	 */
	public static final int kDecrementBy1 = 1;
	public static final int kIncrementBy10 = 2;
	public static final int kDecrementBy10 = 3;
	public static final int kSet = 4;
}
