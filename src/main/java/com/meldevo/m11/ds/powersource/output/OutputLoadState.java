package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* Output Load State - Normal/OverLoad
*/

public class OutputLoadState {

	/**
	 * Suffix "6". It reports normal or overload state relative to the threshold at "5".
	 */
	private static final String kUniqueOid = "6";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
