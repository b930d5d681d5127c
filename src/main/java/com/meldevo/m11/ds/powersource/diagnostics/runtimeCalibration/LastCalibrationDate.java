/*
 * Holds the last calibration date identifier, built from the runtimeCalibration Group identifier
 * followed by ".3".
 */
package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

public class LastCalibrationDate {

	private static final String kUniqueOid = "3";

	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );

}
