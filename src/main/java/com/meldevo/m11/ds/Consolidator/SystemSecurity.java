package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class SystemSecurity {

	/* This enumeration has the following options:
	0 - Unchanged
	1 - Enabled
	2 - Disabled
	*/	
	private static final String kUniqueOid = "13";
	/**
	 * Resolves to "3.8.13"; the value is one of the 0, 1 or 2 codes listed above.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
