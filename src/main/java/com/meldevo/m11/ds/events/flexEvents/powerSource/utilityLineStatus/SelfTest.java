/*
 * Declares one event identifier under this package's group root.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class SelfTest
{
	private final static String kUniqueOid = "8";
	
	/**
	 * PowerFailed lists this identifier among its cancelling events.
	 */
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append( Group.kOid ).append ( "." ).append ( kUniqueOid  ).toString ( ) ); 
}
