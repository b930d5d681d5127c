package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the Log.
 * Executing this action will cause a message to be appended to the log.
 */
public class Log
{
	/**
	 * The Log's unique OID within its group.
	 */
	private static final String kUniqueOid = "4";

	/**
	 * The Log's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
