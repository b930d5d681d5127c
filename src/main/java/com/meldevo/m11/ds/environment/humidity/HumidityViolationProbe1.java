package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

public class HumidityViolationProbe1
{
	private static final String kUniqueOid = "6";
	/**
	 * Suffix 6; 5 is not used among the humidity siblings.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
