package com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent;

import com.meldevo.m11.arch.ObjectId;

public class MultipleCriticalEvent
{
	/**
	 * Suffix 1; MultipleCriticalEventResolved takes 2 as its pair in this group.
	 */
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
