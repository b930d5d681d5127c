/*
 * Builds kOid as a new ObjectId from the text of Group.kOid and ".10".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class EnableTruncation
{
	private static final String kUniqueOid = "10";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
