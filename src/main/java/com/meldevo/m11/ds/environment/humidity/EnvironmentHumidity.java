package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

/**
 * The humidity reading of the environment monitor (its humidity changed); the counterpart of
 * temperature.EnvironmentTemperature, in the first free place of the humidity group.
 */
public class EnvironmentHumidity
{
	private static final String kUniqueOid = "5";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
