package com.meldevo.m11.ds.events.flexEvents.powerSource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class BypassMaintenance
{
	private static final String kUniqueOid = "10";
	/**
	 * Suffix 10; it must differ from every bypass sibling.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
