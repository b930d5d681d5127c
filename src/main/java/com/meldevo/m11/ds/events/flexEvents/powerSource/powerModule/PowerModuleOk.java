package com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule;

import com.meldevo.m11.arch.ObjectId;

public class PowerModuleOk
{
	/**
	 * Suffix 4; it must not collide with Added, Removed or Failed in this group.
	 */
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
