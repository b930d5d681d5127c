package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownGuideline {

	/* A safety oriented shutdown guide means that the host is allowed to
	shutdown only after the UPS gives us the 'advanced low warning', this
	typically occurs when the UPS battery is 100% depleted, or when the house
	power comes back on.  This is to ensure that the users binding to that host
	are not ungracefully dropped in the event that power is out more
	extended than expected.

	A run-time oriented shutdown guide means that the host is allowed to
	shutdown after the battery level falls under 100%.  This is the best
	option for maximizing the battery's runtime, but does not guarantee safety
	to the users if the power outage is extended.
	*/
	private static final String kUniqueOid = "1";
	/**
	 * Resolves to "3.8.3.1.1". It is the reading checked by kConditionShutdownGuide.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
	
	/**
	 * Distinct bit values, 1 and 2. Zero matches neither guideline.
	 */
	public static final int kSafetyOriented = 0x1;
	public static final int kRuntimeOriented = 0x2;
}
