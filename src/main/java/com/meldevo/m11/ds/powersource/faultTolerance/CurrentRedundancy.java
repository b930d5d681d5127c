/*
 * Holds the current redundancy identifier, built from the faultTolerance Group identifier followed
 * by ".3".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class CurrentRedundancy {

	private static final String kUniqueOid = "3";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
