/*
 * Builds its object id by appending "." and "11" to the string form of the rms Group id.
 */
package com.meldevo.m11.ds.rms;

import com.meldevo.m11.arch.ObjectId;

public class TimeZones
{	
	private static final String kUniqueOid = "11";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
