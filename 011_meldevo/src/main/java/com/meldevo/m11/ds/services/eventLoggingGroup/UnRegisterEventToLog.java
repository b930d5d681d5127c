/*
 * Builds kOid once, at class initialization, from Group.kOid and the suffix "7".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class UnRegisterEventToLog
{
	private static final String kUniqueOid = "7";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
