package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup;

import com.meldevo.m11.arch.ObjectId;

public class Available
{
	/**
	 * Suffix 8, right after Enabled at 7 in this group.
	 */
	private static final String kUniqueOid = "8";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
