package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
* The highest utility line voltage in VAC since UPS system startup.
*/

public class MaximumLineVoltage {

	/**
	 * Final OID component, distinct from the minimum voltage's "3" so the two extremes never share
	 * an OID.
	 */
	private static final String kUniqueOid = "4";     

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
