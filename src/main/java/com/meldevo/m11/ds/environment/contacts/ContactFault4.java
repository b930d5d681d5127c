package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactFault4.
 */
public class ContactFault4
{
	/**
	 * The ContactFault4's unique OID within its group.
	 */
	private static final String kUniqueOid = "24";

	/**
	 * The ContactFault4's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
