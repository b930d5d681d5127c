/*
 * Holds the poll interval identifier, built from this package's Group identifier followed by ".5".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class PollInterval {

	private static final String kUniqueOid = "5";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
