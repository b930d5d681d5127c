package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

public class LowBatteryRuntime {

	/** variable identifier */
	private static final String kUniqueOid = "1";

	/** the oid of this variable */
	public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
