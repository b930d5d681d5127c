package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup;

import com.meldevo.m11.arch.ObjectId;

public class CancelShutdownerletRun
{
	/**
	 * Suffix 11, the highest shutdownerlet id in this package.
	 */
	private static final String kUniqueOid = "11";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
