package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the EnvironmentFirmwareRevision.
 * Software revision currently loaded in the EMU.
 */
public class EnvironmentFirmwareRevision
{
	/**
	 * The EnvironmentFirmwareRevision's unique OID within its group.
	 */
	private static final String kUniqueOid = "1";

	/**
	 * The EnvironmentFirmwareRevision's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
