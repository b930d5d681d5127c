/*
 * Holds the event receiver port identifier, built from this package's Group identifier followed by
 * ".6".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class EventReceiverPort {

	private static final String kUniqueOid = "6";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
