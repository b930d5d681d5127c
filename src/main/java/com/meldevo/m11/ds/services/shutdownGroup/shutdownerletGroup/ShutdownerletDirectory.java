package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownerletDirectory
{
	/**
	 * Suffix 5, right after DelayBeforeExecuting at 4 in this group.
	 */
	private static final String kUniqueOid = "5";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
