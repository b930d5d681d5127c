/*
 * Derives kOid as the string of Group.kOid plus ".6", fixed when the class initializes.
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class RegisterEventToLog
{
	private static final String kUniqueOid = "6";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
