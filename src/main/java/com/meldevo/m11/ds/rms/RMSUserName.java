/*
 * Builds its object id by appending "." and "17" to the string form of the rms Group id.
 */
package com.meldevo.m11.ds.rms;

import com.meldevo.m11.arch.ObjectId;

public class RMSUserName
{
	private static final String kUniqueOid = "17";
	public static final ObjectId kOid = new ObjectId(Group.kOid  + "." + kUniqueOid);
}
