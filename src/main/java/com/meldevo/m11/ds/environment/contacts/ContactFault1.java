package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactFault1.
 */
public class ContactFault1
{
	/**
	 * The ContactFault1's unique OID within its group.
	 */
	private static final String kUniqueOid = "21";

	/**
	 * The ContactFault1's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
