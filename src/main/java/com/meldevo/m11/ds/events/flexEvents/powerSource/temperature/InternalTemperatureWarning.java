package com.meldevo.m11.ds.events.flexEvents.powerSource.temperature;

import com.meldevo.m11.arch.ObjectId;

public class InternalTemperatureWarning
{
	/**
	 * Suffix 9 under the temperature Group; it must differ from every sibling's suffix.
	 */
	private static final String kUniqueOid = "9";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
