/*
 * Defines kOid from the string form of Group.kOid with ".2" appended, held as a constant.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class ListOfEventsToLog
{
	private static final String kUniqueOid = "2";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
