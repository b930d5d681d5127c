package com.meldevo.m11.ds.events.flexEvents.powerSource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the bypass events (the flex Bypass GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Bypass parent, written as a literal, next to battery at 3.5.1.5.3.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1.5.5" );
}
