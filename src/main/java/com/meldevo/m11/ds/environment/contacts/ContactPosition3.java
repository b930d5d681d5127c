package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactPosition3.
 * 	1 = Alarm.
 * 	2 = Normal.
 */
public class ContactPosition3
{
	/**
	 * The ContactPosition3's unique OID within its group.
	 */
	private static final String kUniqueOid = "7";

	/**
	 * The ContactPosition3's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
