/*
 * Publishes one object id, built from the temperature Group id's string form followed by ".1".
 */
package com.meldevo.m11.ds.environment.temperature;

import com.meldevo.m11.arch.ObjectId;

public class HiTempThresholdProbe1
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
