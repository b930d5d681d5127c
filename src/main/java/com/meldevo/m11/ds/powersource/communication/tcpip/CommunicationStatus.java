package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This uses the same 1/2 status coding under the TCP/IP group. The oid is "3.1.2.4.1", which keeps
 * it distinct from the serial status.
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

}
