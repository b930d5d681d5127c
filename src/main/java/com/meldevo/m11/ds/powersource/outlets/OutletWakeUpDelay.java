package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Delay in seconds after which the Outlet provides incoming AC power to its
* output terminals
*/

public class OutletWakeUpDelay {

	/**
	 * Suffix "4", next to the turn-off delay at "5". Both share the same adjust codes.
	 */
	private static final String kUniqueOid = "4";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	
	/** Values */
	public static final int kIncrementBy1 = 0;
	/**
	 * Same 0 to 4 code layout as the turn-off delay, so the two must be kept in sync when changed.
	 */
	public static final int kDecrementBy1 = 1;
	public static final int kIncrementBy10 = 2;
	public static final int kDecrementBy10 = 3;
	public static final int kSet = 4;
}
