package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactViolationEnable4.
 * 	0 = Disable Violation.
 * 	1 = Enable Violation.
 */
public class ContactViolationEnable4
{
	/**
	 * The ContactViolationEnable4's unique OID within its group.
	 */
	private static final String kUniqueOid = "16";

	/**
	 * The ContactViolationEnable4's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
