package com.meldevo.m11.ds.events.flexEvents.powerSource.comm;

import com.meldevo.m11.arch.ObjectId;

public class MonitoringStopped
{
	private static final String kUniqueOid = "9";
	/**
	 * Suffix 9 sits just below MonitoringStarted's 10.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
