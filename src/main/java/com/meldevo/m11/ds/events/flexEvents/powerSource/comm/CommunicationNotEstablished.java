package com.meldevo.m11.ds.events.flexEvents.powerSource.comm;

import com.meldevo.m11.arch.ObjectId;

public class CommunicationNotEstablished
{
	private static final String kUniqueOid = "8";
	/**
	 * Suffix 8; 6 and 7 are unused among the comm siblings.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
