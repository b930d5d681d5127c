/*
 * Declares one event identifier plus the related identifiers that getCancellationEvents lists.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public class PowerFailed
{
	private final static String kUniqueOid = "1";
	
	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) );
	/**
	 * Each call fills a new Vector, so enumerations are independent; order is PowerRestored, then
	 * SelfTest.
	 */
	static public final Enumeration getCancellationEvents( )
	{
		Vector cancellationVector = new Vector( 1 );
		cancellationVector.addElement( PowerRestored.kOid );
		cancellationVector.addElement( SelfTest.kOid );
		
		return cancellationVector.elements( ); 
	}
}
