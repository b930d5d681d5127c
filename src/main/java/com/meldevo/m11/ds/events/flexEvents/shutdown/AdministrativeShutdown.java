/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class AdministrativeShutdown
{
	private final static String kUniqueOid = "1";
	
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append( "." ).append ( kUniqueOid ).toString ( ) );
}
