package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactFaults.
 */
public class ContactFaults
{
	/**
	 * The ContactFaults's unique OID within its group.
	 */
	private static final String kUniqueOid = "26";

	/**
	 * The ContactFaults's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
