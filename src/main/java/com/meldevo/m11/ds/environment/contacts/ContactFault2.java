package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactFault2.
 */
public class ContactFault2
{
	/**
	 * The ContactFault2's unique OID within its group.
	 */
	private static final String kUniqueOid = "22";

	/**
	 * The ContactFault2's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
