package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the Shutdown.
 * Shutdown sends a command to UPS mechanism to cause the UPS to turn the UPS output off
 * after the outShutdownDelay in system:cfg.
 * UPS will remain off until power is restored.
 */
public class Shutdown
{
	/**
	 * The Shutdown's unique OID within its group.
	 */
	private static final String kUniqueOid = "1";

	/**
	 * The Shutdown's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
