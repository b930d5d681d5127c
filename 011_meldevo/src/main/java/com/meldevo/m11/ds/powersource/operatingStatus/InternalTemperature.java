package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* The internal temperature of the UPS module
*/

public class InternalTemperature {

	/**
	 * Suffix "1" under the operating status group. The matching warning flag is suffix "2".
	 */
	private static final String kUniqueOid = "1";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
