package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
* The lowest utility line voltage in VAC since last UPS system startup.
*/

public class MinimumLineVoltage {

	/**
	 * Final OID component, placed just before the maximum voltage's "4" in the same input group.
	 */
	private static final String kUniqueOid = "3";     

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
