/*
 * Derives kOid by adding ".2" after the text of Group.kOid, kept as a constant.
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class UnRegisterDataObjectToLog
{
	private static final String kUniqueOid = "2";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
