/*
 * Holds the bad inverter count identifier, built from the faultTolerance Group identifier followed
 * by ".2".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class NumberOfBadInverters {

	private static final String kUniqueOid = "2";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
