package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
* The nominal utility input frequency
*/

public class InputFrequency {

	/**
	 * Appended to the input group prefix as the last OID component, so it must stay unique among
	 * the input data items.
	 */
	private static final String kUniqueOid = "5";     

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
