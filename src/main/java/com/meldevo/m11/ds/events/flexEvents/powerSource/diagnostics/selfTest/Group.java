package com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the self-test events (the flex SelfTest GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Self-test parent, written as a literal next to calibration.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1.5.2.1" );
}
