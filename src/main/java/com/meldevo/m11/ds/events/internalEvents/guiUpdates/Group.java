package com.meldevo.m11.ds.events.internalEvents.guiUpdates;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID of the display update events; each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Suffix 1 below this id is taken by the powerSource display update subgroup.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.2.4" );
}
