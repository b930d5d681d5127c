package com.meldevo.m11.ds.Consolidator.Discovery.Control;

import com.meldevo.m11.arch.ObjectId;

public class ControlDiscovery {

	/* This controls a picture of if discovery should be started or stopped.
	0 - unchanged
	1 - start
	2 - stop 
	*/
	private static final String kUniqueOid = "1";
	/**
	 * Resolves to "3.8.1.2.1" through the Control group in this package.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
	
	/**
	 * There is no constant for 0; the value 0 means unchanged.
	 */
	public static final int kStart = 1;
	public static final int kStop = 2;
}
