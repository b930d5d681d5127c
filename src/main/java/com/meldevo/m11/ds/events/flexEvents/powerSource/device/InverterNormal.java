package com.meldevo.m11.ds.events.flexEvents.powerSource.device;

import com.meldevo.m11.arch.ObjectId;

public class InverterNormal
{
	private static final String kUniqueOid = "8";
	/**
	 * Suffix 8; 7 is not used among the device siblings.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
