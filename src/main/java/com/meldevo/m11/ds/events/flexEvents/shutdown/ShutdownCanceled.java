/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownCanceled
{
	private final static String kUniqueOid = "2";

	/**
	 * If ObjectId prints its dotted value, the result is 3.5.1.4.2.
	 */
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) ); 
}
