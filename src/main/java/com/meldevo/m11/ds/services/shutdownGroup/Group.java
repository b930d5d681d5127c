package com.meldevo.m11.ds.services.shutdownGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the shutdown ids (the ShutdownGroup GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Suffixes 5 and 6 are taken by shutdownerletGroup and capabilitiesGroup, so no direct child
	 * may use them.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.1" );
}
