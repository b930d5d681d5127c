package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId definitions for SimpleBroadcaster attributes.
 *
 */
public class Group {

	/**
	 * The ObjectId of this group (3.4.30).
	 */
	public static final ObjectId kOid = new ObjectId("3.4.30");

}
