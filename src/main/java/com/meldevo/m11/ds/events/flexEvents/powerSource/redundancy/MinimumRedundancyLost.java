package com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy;

import com.meldevo.m11.arch.ObjectId;

public class MinimumRedundancyLost
{
	/**
	 * Lost uses 1 and MinimumRedundancyRegained uses 2 in this group.
	 */
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
