package com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability;

import com.meldevo.m11.arch.ObjectId;

public class MinimumLoadCapabilityLost
{
	/**
	 * Lost takes 1 and Regained 2, the same pattern as the redundancy group.
	 */
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
