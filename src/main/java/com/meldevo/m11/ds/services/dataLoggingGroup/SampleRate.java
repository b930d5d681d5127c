/*
 * Derives kOid from Group.kOid with ".4" appended to its text.
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class SampleRate
{
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
