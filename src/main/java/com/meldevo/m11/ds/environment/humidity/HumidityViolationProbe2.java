package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

public class HumidityViolationProbe2
{
	private static final String kUniqueOid = "7";
	/**
	 * Suffix 7 here sits under the humidity parent, not temperature.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
