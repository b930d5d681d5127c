package com.meldevo.m11.ds.powersource.communication.serial;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   ENUMERATION
////////////////////////////////////////////////////////////////
/**
* communicationStatus enumerates whether communication between
* the Needs Agent (or the NMC) and the UPS is established.
*/
public class CommunicationStatus
{

	/** enumeration identifier */
	private static final String kUniqueOid = "1";

	/** the oid of this enumeration */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	/** communicationStatus enumeration */
	public static final int kEstablished = 1;
	public static final int kNotEstablished = 2;
} // end enumeration
