package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The present state of output power logical line of the UPS system
*/

public class OutputState {
	
	/**
	 * Suffix "1" under the output group.
	 */
	private static final String kUniqueOid = "1";
	
	/**
	 * Full OID built from the output group prefix, for example "<prefix>.1".
	 */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

	
	/** Output Power State */
	public static final int kUnknown = 0;
	/**
	 * 0 is reserved for an unknown state. Valid states run from 1 to 7, with overload as 7.
	 */
	public static final int kOnline = 1;
	public static final int kOnBattery = 2;
	public static final int kOnSmartBoost = 3;
	public static final int kBypass = 4;
	public static final int kOff = 5;
	public static final int kOnSmartTrim = 6;
	public static final int kOverload = 7;
}
