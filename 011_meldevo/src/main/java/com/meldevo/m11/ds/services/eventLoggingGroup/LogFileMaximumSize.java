/*
 * Derives the static identifier kOid from Group.kOid followed by ".4" as text.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class LogFileMaximumSize
{
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
