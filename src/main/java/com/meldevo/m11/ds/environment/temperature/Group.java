package com.meldevo.m11.ds.environment.temperature;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the temperature probe data (the Temperature GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Written as a literal, not derived from the humidity parent.
	 */
	public static final ObjectId kOid = new ObjectId( "3.2.3" );
}
