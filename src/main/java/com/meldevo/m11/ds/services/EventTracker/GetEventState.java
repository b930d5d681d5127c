package com.meldevo.m11.ds.services.EventTracker;

import com.meldevo.m11.arch.ObjectId;

public class GetEventState
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
