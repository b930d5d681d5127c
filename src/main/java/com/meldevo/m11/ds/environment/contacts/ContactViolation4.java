package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactViolation4.
 * 	0 = Normal.
 * 	1 = Violation occurred.
 */
public class ContactViolation4
{
	/**
	 * The ContactViolation4's unique OID within its group.
	 */
	private static final String kUniqueOid = "12";

	/**
	 * The ContactViolation4's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
