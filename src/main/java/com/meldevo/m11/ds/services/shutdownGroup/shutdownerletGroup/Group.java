package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the shutdownerlet ids (the ShutdownerletGroup GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * A literal, not built from shutdownGroup's Group; the children use 1 to 11.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.1.5" );
}
