package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The maximum percentage of the UPS power capacity used on this output
*/

public class OutputLineMaxLoad {

	/**
	 * Suffix "11". This is the peak counterpart of the present load at "8".
	 */
	private static final String kUniqueOid = "11";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
