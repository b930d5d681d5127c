package com.meldevo.m11.ds.services.shutdownGroup;

import com.meldevo.m11.arch.ObjectId;

public class CancelAllOSShutdown
{
	/**
	 * Suffix 13, just after ShutdownOSOnly's 12 in the shutdown group.
	 */
	private static final String kUniqueOid = "13";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
