/*
 * Defines kOid by appending ".1" to the string form of Group.kOid.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class EraseLogFile
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
