/*
 * Builds the constant kOid by joining Group.kOid and the suffix "8" with a dot.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class LogEvent
{
	private static final String kUniqueOid = "8";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
