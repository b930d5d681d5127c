/*
 * Builds its object id by appending "." and "14" to the string form of the rms Group id.
 */
package com.meldevo.m11.ds.rms;

import com.meldevo.m11.arch.ObjectId;

public class RegistrationResponse
{
	private static final String kUniqueOid = "14";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
