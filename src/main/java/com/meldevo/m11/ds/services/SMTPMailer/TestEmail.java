package com.meldevo.m11.ds.services.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is "3.4.99" plus ".17", built once at class load.
 */
public class TestEmail
{
	private static final String kUniqueOid = "17";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
