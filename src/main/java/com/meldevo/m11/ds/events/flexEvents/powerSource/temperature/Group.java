/*
 * Root identifier that the event classes in this package extend with a suffix.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.temperature;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	static public final ObjectId kOid = new ObjectId( "3.5.1.5.1" );
}
