package com.meldevo.m11.ds.services.Security.http;

import com.meldevo.m11.arch.ObjectId;

public class SecurityCodebase
{
	/**
	 * Suffix 15, between the applet path at 14 and the login form path at 16.
	 */
	private static final String kUniqueOid = "15";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
