package com.meldevo.m11.ds.events.flexEvents.powerSource.comm;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the communication events (the flex Communication GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Communication parent, written in full rather than derived.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1.5.6" );
}
