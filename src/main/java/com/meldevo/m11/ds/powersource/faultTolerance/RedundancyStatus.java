/*
 * Gives the redundancy status codes, 0 unknown, 1 normal and 2 lost, and their identifier, the
 * faultTolerance Group identifier followed by ".8".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class RedundancyStatus {

	/** faultTolerance enumeration */
	public static final int kUnknown = 0;
	public static final int kRedundancyNormal = 1;
	public static final int kRedundancyLost = 2;

	private static final String kUniqueOid = "8";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
