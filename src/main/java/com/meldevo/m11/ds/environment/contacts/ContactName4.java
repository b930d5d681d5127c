package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactName4.
 * Name of Contact 4.
 */
public class ContactName4
{
	/**
	 * The ContactName4's unique OID within its group.
	 */
	private static final String kUniqueOid = "4";

	/**
	 * The ContactName4's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
