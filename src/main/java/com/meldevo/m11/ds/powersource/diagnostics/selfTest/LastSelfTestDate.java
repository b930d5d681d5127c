/*
 * Holds the last self-test date identifier, built from the selfTest Group identifier followed by
 * ".4".
 */
package com.meldevo.m11.ds.powersource.diagnostics.selfTest;

import com.meldevo.m11.arch.ObjectId;

public class LastSelfTestDate {

	private static final String kUniqueOid = "4";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
