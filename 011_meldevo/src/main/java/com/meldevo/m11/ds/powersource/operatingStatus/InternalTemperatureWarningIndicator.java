package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* Warning indicator of present internal temperature
*/

public class InternalTemperatureWarningIndicator {

	/**
	 * Suffix "2" under the operating status group, the companion of the temperature reading at
	 * "1".
	 */
	private static final String kUniqueOid = "2";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	/** Values */
	public static final int kInternalTempInRange = 1;
	/**
	 * Values start at 1, and 2 signals that the temperature limit has been exceeded.
	 */
	public static final int kInternalTempExceeded = 2;
}
