/*
 * Holds the password phrase identifier, built from this package's Group identifier followed by
 * ".7".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class PasswordPhrase {

	private static final String kUniqueOid = "7";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
