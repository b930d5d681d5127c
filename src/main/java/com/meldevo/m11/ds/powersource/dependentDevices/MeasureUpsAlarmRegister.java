package com.meldevo.m11.ds.powersource.dependentDevices;

import com.meldevo.m11.arch.ObjectId;

public class MeasureUpsAlarmRegister {

	private static final String kUniqueOid = "2";

	/** the oid of this static variable */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid );

}
