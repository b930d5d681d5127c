/*
 * Sets kOid to a new ObjectId built from Group.kOid and ".5".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class LoggedEvents
{
	private static final String kUniqueOid = "5";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
