package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the SendNotification.
 * This will distribute the notification to each of the objects defined under NotificationDevice
 * and also add it to the log.
 */
public class SendNotification
{
	/**
	 * The SendNotification's unique OID within its group.
	 */
	private static final String kUniqueOid = "3";

	/**
	 * The SendNotification's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
