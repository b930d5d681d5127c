package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

public class IntegratedEnvCommunicationEstablished
{
	private static final String kUniqueOid = "20";
	/**
	 * Suffix 20 is appended to this package's Group OID.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
