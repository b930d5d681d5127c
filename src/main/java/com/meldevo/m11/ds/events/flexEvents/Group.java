package com.meldevo.m11.ds.events.flexEvents;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID of the flex events; each group below it appends its own suffix.
 */
public class Group
{
	/**
	 * Child groups spell out their full OIDs rather than deriving from this.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1" );
}
