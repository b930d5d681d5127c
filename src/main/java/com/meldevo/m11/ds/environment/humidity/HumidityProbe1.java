package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

public class HumidityProbe1
{
	private static final String kUniqueOid = "3";
	/**
	 * Suffix 3 follows the parent's toString() text and a dot.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
