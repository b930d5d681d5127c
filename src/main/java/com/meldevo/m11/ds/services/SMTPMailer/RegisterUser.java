package com.meldevo.m11.ds.services.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

public class RegisterUser
{
	private static final String kUniqueOid = "6";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
