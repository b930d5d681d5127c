/*
 * Holds the IP address identifier, built from this package's Group identifier followed by ".2".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class IpAddress {

	private static final String kUniqueOid = "2";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
