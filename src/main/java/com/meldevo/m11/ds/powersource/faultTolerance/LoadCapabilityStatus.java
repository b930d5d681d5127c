/*
 * Gives the load capability status codes, 0 unknown, 1 normal and 2 lost, and their identifier,
 * the faultTolerance Group identifier followed by ".9".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class LoadCapabilityStatus {

	/** faultTolerance enumeration */
	public static final int kUnknown = 0;
	public static final int kLoadCapabilityNormal = 1;
	public static final int kLoadCapabilityLost = 2;
	
	private static final String kUniqueOid = "9";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );


}
