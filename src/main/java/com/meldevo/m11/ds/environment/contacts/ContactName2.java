package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactName2.
 * Name of the Contact 2.
 */
public class ContactName2
{
	/**
	 * The ContactName2's unique OID within its group.
	 */
	private static final String kUniqueOid = "2";

	/**
	 * The ContactName2's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
