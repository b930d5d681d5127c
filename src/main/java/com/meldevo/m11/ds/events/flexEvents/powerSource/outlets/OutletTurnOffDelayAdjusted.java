package com.meldevo.m11.ds.events.flexEvents.powerSource.outlets;

import com.meldevo.m11.arch.ObjectId;

public class OutletTurnOffDelayAdjusted
{
	/**
	 * Suffix 4, between OutletShutdownCommanded at 3 and PCBEOutletTurningOff at 5.
	 */
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
