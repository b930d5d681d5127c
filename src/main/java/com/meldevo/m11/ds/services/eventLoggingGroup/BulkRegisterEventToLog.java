/*
 * Defines kOid as the text of the package's Group identifier with ".12" appended.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class BulkRegisterEventToLog
{
	private static final String kUniqueOid = "12";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
