/*
 * Derives kOid, at class initialization, from Group.kOid plus the suffix "11".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class EnableLogging
{
	private static final String kUniqueOid = "11";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
