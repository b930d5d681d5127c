package com.meldevo.m11.ds.events.flexEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID of the power source flex events; each sibling appends its own suffix.
 */
public class Group
{
	public static final ObjectId kOid = new ObjectId( "3.5.1.5" );
}
