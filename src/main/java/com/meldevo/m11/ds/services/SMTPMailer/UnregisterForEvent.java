package com.meldevo.m11.ds.services.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

public class UnregisterForEvent
{
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
