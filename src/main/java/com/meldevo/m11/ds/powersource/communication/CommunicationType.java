package com.meldevo.m11.ds.powersource.communication;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   ENUMERATION
////////////////////////////////////////////////////////////////
/**
* communicationType enumerates the communication protocol.
*/
public class CommunicationType
{

	/** enumeration identifier */
	private static final String kUniqueOid = "2";

	/** the oid of this enumeration */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	/** communicationType enumeration */
	public static final int kSerial = 1;
	public static final int kTCPIP = 2;
} // end enumeration
