package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactPosition2.
 * The Position of Contact 2.
 * 	1 = Alarm.
 * 	2 = Normal.
 */
public class ContactPosition2
{
	/**
	 * The ContactPosition2's unique OID within its group.
	 */
	private static final String kUniqueOid = "6";

	/**
	 * The ContactPosition2's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
