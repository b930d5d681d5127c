/*
 * Defines kOid as the text of Group.kOid followed by ".3", stored as a constant.
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class ListOfDataObjectsToLog
{
	private static final String kUniqueOid = "3";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
