package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class PushUPSManagerUpdate
{
	private static final String kUniqueOid = "7";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
