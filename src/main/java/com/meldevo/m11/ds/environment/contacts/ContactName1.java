package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactName1.
 * Name of the Contact 1.
 */
public class ContactName1
{
	/**
	 * The ContactName1's unique OID within its group.
	 */
	private static final String kUniqueOid = "1";

	/**
	 * The ContactName1's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
