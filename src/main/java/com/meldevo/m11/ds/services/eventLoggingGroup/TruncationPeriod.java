/*
 * Builds kOid from the string form of Group.kOid and the suffix "9".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class TruncationPeriod
{
	private static final String kUniqueOid = "9";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
