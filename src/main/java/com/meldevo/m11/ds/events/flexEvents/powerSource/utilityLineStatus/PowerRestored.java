/*
 * Declares one event identifier and lists PowerFailed's identifier from getCancellationEvents.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public class PowerRestored
{
	private final static String kUniqueOid = "2";

	static public final ObjectId kOid = new ObjectId( new StringBuffer ( ).append ( Group.kOid ).append ( "." ).append ( kUniqueOid ).toString ( ) ); 
	
	/**
	 * PowerFailed lists this class in turn; both references run only when called, not during
	 * static initialization.
	 */
	static public final Enumeration getCancellationEvents( )
	{
		Vector cancellationVector = new Vector( 1 );
		cancellationVector.addElement( PowerFailed.kOid );
		
		return cancellationVector.elements( );
	}
}
