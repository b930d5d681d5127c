package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactPosition4.
 * 	1 = Alarm.
 * 	2 = Normal.
 */
public class ContactPosition4
{
	/**
	 * The ContactPosition4's unique OID within its group.
	 */
	private static final String kUniqueOid = "8";

	/**
	 * The ContactPosition4's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
