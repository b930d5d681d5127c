/*
 * Publishes one object id, built from the temperature Group id's string form followed by ".14".
 */
package com.meldevo.m11.ds.environment.temperature;

import com.meldevo.m11.arch.ObjectId;

public class LowTempViolationProbe1
{
	private static final String kUniqueOid = "14";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
