package com.meldevo.m11.ds.events;

import com.meldevo.m11.arch.ObjectId;

/**
 * Group object for all the events that can occur on the system
 *
 */
public class Group {
	/**
	 * Parent prefix for event ids; child ids append ".n" to this string.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5" );
}
