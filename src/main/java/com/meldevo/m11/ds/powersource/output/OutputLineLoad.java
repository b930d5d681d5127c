package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The percentage of the UPS power capacity presently being used on the UPS
* system
*/

public class OutputLineLoad {

	/**
	 * Suffix "8". The value is a percentage of UPS capacity, compared against the threshold at
	 * "5".
	 */
	private static final String kUniqueOid = "8";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
