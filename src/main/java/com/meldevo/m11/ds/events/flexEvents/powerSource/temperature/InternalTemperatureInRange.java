/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.temperature;

import com.meldevo.m11.arch.ObjectId;

public class InternalTemperatureInRange
{
	private final static String kUniqueOid = "2";
	
	/**
	 * Reading Group.kOid here makes Java initialize Group first, so the root is set before it is
	 * joined.
	 */
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) );
}
