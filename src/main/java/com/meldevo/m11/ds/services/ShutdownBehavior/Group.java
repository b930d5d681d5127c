package com.meldevo.m11.ds.services.ShutdownBehavior;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the shutdown behavior settings; each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Top-level service id 5; shutdownGroup is the separate 3.4.1 tree.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.5" );
}
