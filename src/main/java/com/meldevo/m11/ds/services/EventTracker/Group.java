/*
 * Holds the fixed root id "3.4.67" that this package's ids extend.
 */
package com.meldevo.m11.ds.services.EventTracker;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid = new ObjectId( "3.4.67" );
}
