package com.meldevo.m11.ds.services.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

public class BulkUnregisterForEvent
{
	private static final String kUniqueOid = "10";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
