package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
* The present output voltage in VAC
*/

public class OutputLineVoltage {

	/**
	 * Suffix "3" under the output group. This is the output counterpart of the input voltage
	 * datum.
	 */
	private static final String kUniqueOid = "3";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
