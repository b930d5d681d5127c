/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.temperature;

import com.meldevo.m11.arch.ObjectId;

public class HumidityNormal
{
	private final static String kUniqueOid = "7";
	
	/**
	 * Joins the root's text form, a dot and suffix 7 into one string.
	 */
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) ); 
}
