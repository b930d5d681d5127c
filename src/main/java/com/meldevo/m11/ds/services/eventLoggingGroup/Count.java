/*
 * Sets kOid to the string of Group.kOid followed by ".15".
 */
package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class Count
{
	private static final String kUniqueOid = "15";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
