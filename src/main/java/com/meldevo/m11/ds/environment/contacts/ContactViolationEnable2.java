package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactViolationEnable2.
 * 	0 = Disable Violation.
 * 	1 = Enable Violation.
 */
public class ContactViolationEnable2
{
	/**
	 * The ContactViolationEnable2's unique OID within its group.
	 */
	private static final String kUniqueOid = "14";

	/**
	 * The ContactViolationEnable2's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
