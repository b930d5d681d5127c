/*
 * Builds kOid from the string form of Group.kOid followed by the suffix ".12".
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class TruncationPeriod
{
	private static final String kUniqueOid = "12";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
