/*
 * Publishes one object id, built from the humidity Group id's string form followed by ".15".
 */
package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

public class LowHumidityViolationProbe2
{
	private static final String kUniqueOid = "15";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
