package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactName3.
 * Name of Contact 3.
 */
public class ContactName3
{
	/**
	 * The ContactName3's unique OID within its group.
	 */
	private static final String kUniqueOid = "3";

	/**
	 * The ContactName3's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
