package com.meldevo.m11.ds.powersource.diagnostics.selfTest;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   ENUMERATION
////////////////////////////////////////////////////////////////
/**
 * lastSelfTestResult reports the result of the most recent self-test
 * conducted on the powerSource. 
 */
public class LastSelfTestResult 
{

	/** enumeration identifier */
	private static final String kUniqueOid = "3";

	/** the oid of this enumeration */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	/** unknown / Initializing. */
	public static final int kUnknown = 1;
	
	/** self test passed. */
	public static final int kPassed = 2;

	/** self test failed. */
	public static final int kFailed = 3;

	/** self test in progress. */
	public static final int kInProgress = 4;

}
