package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactFault3.
 */
public class ContactFault3
{
	/**
	 * The ContactFault3's unique OID within its group.
	 */
	private static final String kUniqueOid = "23";

	/**
	 * The ContactFault3's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
