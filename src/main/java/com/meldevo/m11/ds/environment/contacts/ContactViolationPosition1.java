package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactViolationPosition1.
 * Indicates which contact position will cause the violation of the contact input
 *         0 = Violation on Alarm.
 *         1 = Violation on Normal.
 */
public class ContactViolationPosition1
{
	/**
	 * The ContactViolationPosition1's unique OID within its group.
	 */
	private static final String kUniqueOid = "17";

	/**
	 * The ContactViolationPosition1's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
