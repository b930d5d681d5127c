package com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the power module events (the flex PowerModule GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * The module events take Added 1, Removed 2, Failed 3 and Ok 4.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1.5.10" );
}
