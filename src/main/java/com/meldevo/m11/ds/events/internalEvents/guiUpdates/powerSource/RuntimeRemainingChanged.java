package com.meldevo.m11.ds.events.internalEvents.guiUpdates.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class RuntimeRemainingChanged
{
	/**
	 * Suffix 4, the highest of the power source display updates here.
	 */
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
