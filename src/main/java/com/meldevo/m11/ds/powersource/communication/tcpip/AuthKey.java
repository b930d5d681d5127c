/*
 * Holds the auth key identifier, built from this package's Group identifier followed by ".4".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class AuthKey {

	private static final String kUniqueOid = "4";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
