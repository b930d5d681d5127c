package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class PushGUIUpdate
{
	private static final String kUniqueOid = "6";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
