package com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the shutdown capabilities (the CapabilitiesGroup GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Written out in full, so it must track shutdownGroup's 3.4.1 by hand.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.1.6" );
}
