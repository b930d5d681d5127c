/*
 * Root identifier that this package's event classes extend with suffixes.
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	static public final ObjectId kOid = new ObjectId( "3.5.1.4" );
}
