package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ContactPositions.
 */
public class ContactPositions
{
	/**
	 * The position of the contact is not known.
	 */
	public static final int kUnknown = 0;

	/**
	 * This represents a contact in alarm state.
	 */
	public static final int kAlarm = 1;

	/**
	 * This represents a contact in normal state.
	 */
	public static final int kNormal = 2;

	/**
	 * The ContactPositions's unique OID within its group.
	 */
	private static final String kUniqueOid = "25";

	/**
	 * The ContactPositions's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
