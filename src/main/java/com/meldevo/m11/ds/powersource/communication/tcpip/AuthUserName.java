/*
 * Holds the auth user name identifier, built from this package's Group identifier followed by
 * ".3".
 */
package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

public class AuthUserName {

	private static final String kUniqueOid = "3";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
