/*
 * Builds kOid by joining Group.kOid and the suffix "13" with a dot.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class BulkUnregisterEventToLog
{
	private static final String kUniqueOid = "13";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
