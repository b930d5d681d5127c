package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactPosition1.
 * The Position of Contact 1
 * 	1 = Alarm.
 * 	2 = Normal.
 */
public class ContactPosition1
{
	/**
	 * The ContactPosition1's unique OID within its group.
	 */
	private static final String kUniqueOid = "5";

	/**
	 * The ContactPosition1's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
