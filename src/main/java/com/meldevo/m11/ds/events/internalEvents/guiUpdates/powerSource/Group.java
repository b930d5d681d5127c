package com.meldevo.m11.ds.events.internalEvents.guiUpdates.powerSource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the power source display updates; each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * A full literal rather than one built from the parent Group, so both must change together.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.2.4.1" );
}
