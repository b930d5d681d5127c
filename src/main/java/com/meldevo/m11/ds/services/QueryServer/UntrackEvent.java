package com.meldevo.m11.ds.services.QueryServer;

import com.meldevo.m11.arch.ObjectId;

public class UntrackEvent
{
	private static final String kUniqueOid = "2";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
