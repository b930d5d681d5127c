package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   ENUMERATION
////////////////////////////////////////////////////////////////
/**
 * lastCalibrationResult reports the result of the most recent runtime
 * calibration conducted on the powerSource. 
 */
public class LastCalibrationResult
{

	/** enumeration identifier */
	private static final String kUniqueOid = "2";

	/** the oid of this enumeration */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	/** unknown / Initializing. */
	public static final int kUnknown = 1;
	
	/** calibration passed. */
	public static final int kPassed = 2;

	/** calibration failed. */
	public static final int kFailed = 3;

	/** calibration in progress. */
	public static final int kInProgress = 4;
} // end enumeration
