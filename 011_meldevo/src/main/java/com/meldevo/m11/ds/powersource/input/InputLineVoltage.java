package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
* The present input line voltage in VAC
*/

public class InputLineVoltage {

	/**
	 * Last OID component under the input group. Changing it moves this datum to a different full
	 * OID.
	 */
	private static final String kUniqueOid = "2";     

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
