/*
 * Holds kOid, made from the text of Group.kOid plus a dot and the suffix "3".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class LogFileLocation
{
	private static final String kUniqueOid = "3";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
