/*
 * Sets kOid to an ObjectId made from the string of Group.kOid plus ".1".
 */
package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

public class RegisterDataObjectToLog
{
	private static final String kUniqueOid = "1";
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
