package com.meldevo.m11.ds.events.flexEvents.powerSource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class BypassEnded
{
	private static final String kUniqueOid = "7";
	/**
	 * Suffix 7 follows OverloadBypassEnabled's 6.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
