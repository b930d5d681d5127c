/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.temperature;

import com.meldevo.m11.arch.ObjectId;

public class UpperAmbientTemperatureExceeded
{
	/**
	 * Must differ from sibling suffixes, or two events would share an identifier.
	 */
	private final static String kUniqueOid = "3";
	
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) ); 
}
