package com.meldevo.m11.ds.events.flexEvents.powerSource.device;

import com.meldevo.m11.arch.ObjectId;

public class BypassPowerSupplyNormal
{
	private static final String kUniqueOid = "6";
	/**
	 * Suffix 6; 5 is not used among the device siblings.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
