package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class AutoUpdateEnabled
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
