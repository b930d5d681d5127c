package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* This is a delay in seconds before turning off the outlet and then turning on
* again
*/

public class OutletTurnOffDelay {

	/**
	 * Suffix "5". The adjust codes below match those of the reboot duration and wake-up delay.
	 */
	private static final String kUniqueOid = "5";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	
	/** Values */
	public static final int kIncrementBy1 = 0;
	/**
	 * Codes 0 to 3 step the delay by 1 or 10 seconds. Code 4 sets it outright.
	 */
	public static final int kDecrementBy1 = 1;
	public static final int kIncrementBy10 = 2;
	public static final int kDecrementBy10 = 3;
	public static final int kSet = 4;
}
