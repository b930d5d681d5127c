package com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent;

import com.meldevo.m11.arch.ObjectId;

public class SinglePowerRestored
{
	/**
	 * Suffix 4, the counterpart of SinglePowerFailed at 3 in this group.
	 */
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
