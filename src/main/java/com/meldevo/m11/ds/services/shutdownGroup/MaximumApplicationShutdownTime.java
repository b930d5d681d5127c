package com.meldevo.m11.ds.services.shutdownGroup;

import com.meldevo.m11.arch.ObjectId;

public class MaximumApplicationShutdownTime
{
	/**
	 * Suffix 14; under this group 5 and 6 belong to the subgroups.
	 */
	private static final String kUniqueOid = "14";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
