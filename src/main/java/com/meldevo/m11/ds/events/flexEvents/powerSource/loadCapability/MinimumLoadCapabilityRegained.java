package com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability;

import com.meldevo.m11.arch.ObjectId;

public class MinimumLoadCapabilityRegained
{
	/**
	 * Suffix 2, the counterpart of MinimumLoadCapabilityLost at 1 in this group.
	 */
	private static final String kUniqueOid = "2";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
