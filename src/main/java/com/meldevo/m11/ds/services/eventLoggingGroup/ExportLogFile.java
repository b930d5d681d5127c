/*
 * Defines kOid from Group.kOid with ".14" appended to its string.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class ExportLogFile
{
	private static final String kUniqueOid = "14";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
