/*
 * Gives the RIM codes, 1 present and 2 not present, with no code 0, and their identifier, ending
 * in ".7".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class RedundantIMStatus {

	/** faultTolerance enumeration */
	public static final int kRIMPresent = 1;
	public static final int kRIMNotPresent = 2;

	private static final String kUniqueOid = "7";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
