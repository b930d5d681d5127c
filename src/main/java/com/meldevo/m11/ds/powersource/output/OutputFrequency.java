package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The present output frequency
*/

public class OutputFrequency {

	/**
	 * Suffix "9" under the output group. The output suffixes skip several numbers.
	 */
	private static final String kUniqueOid = "9";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
