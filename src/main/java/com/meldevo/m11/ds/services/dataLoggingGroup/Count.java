package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class Count
{
	/**
	 * Suffix 15 under the data logging Group; it must stay unique among its siblings.
	 */
	private static final String kUniqueOid = "15";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
