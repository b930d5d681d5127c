package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactViolationEnable3.
 * 	0 = Disable Violation.
 * 	1 = Enable Violation.
 */
public class ContactViolationEnable3
{
	/**
	 * The ContactViolationEnable3's unique OID within its group.
	 */
	private static final String kUniqueOid = "15";

	/**
	 * The ContactViolationEnable3's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
