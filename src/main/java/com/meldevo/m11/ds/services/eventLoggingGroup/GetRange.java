/*
 * Derives kOid by appending ".16" to the text of Group.kOid.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class GetRange
{
	private static final String kUniqueOid = "16";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
