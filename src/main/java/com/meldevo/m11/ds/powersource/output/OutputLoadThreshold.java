package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The percentage of the UPS power capacity used before overload behavior
* results on the output
*/

public class OutputLoadThreshold {

	/**
	 * Suffix "5". Loads above this percentage lead to overload behaviour on the output.
	 */
	private static final String kUniqueOid = "5";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
