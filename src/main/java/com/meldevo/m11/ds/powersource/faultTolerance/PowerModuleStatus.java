/*
 * Gives the power module status codes, 0 unknown, 1 normal and 2 failed, and their identifier, the
 * faultTolerance Group identifier followed by ".10".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class PowerModuleStatus {

	/** faultTolerance enumeration */
	public static final int kUnknown = 0;
	public static final int kPowerModuleNormal = 1;
	public static final int kPowerModuleFailed = 2;
	
	private static final String kUniqueOid = "10";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
