package com.meldevo.m11.ds.services.Security.http;

import com.meldevo.m11.arch.ObjectId;

public class SecurityLoginFormHttpPath
{
	/**
	 * Suffix 16 is the highest in this group, so a new id needs a number above it.
	 */
	private static final String kUniqueOid = "16";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
