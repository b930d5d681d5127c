/*
 * Declares one event identifier and lists PowerRestored's identifier as its only cancelling event.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public class PowerOff
{
	private final static String kUniqueOid = "7";

	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append( Group.kOid ).append ( "." ).append ( kUniqueOid  ).toString ( ) );
	
	/**
	 * Returns a one-element enumeration over a Vector built afresh on every call.
	 */
	static public final Enumeration getCancellationEvents( )
	{
		Vector cancellationVector = new Vector( 1 );
		cancellationVector.addElement( PowerRestored.kOid );
		
		return cancellationVector.elements( );
	}	
}
