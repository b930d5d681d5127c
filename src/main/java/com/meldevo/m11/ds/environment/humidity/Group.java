package com.meldevo.m11.ds.environment.humidity;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the humidity probe data (the Humidity GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Humidity parent; temperature uses sibling 3.2.3, so keep these distinct.
	 */
	public static final ObjectId kOid = new ObjectId( "3.2.2" );
}
