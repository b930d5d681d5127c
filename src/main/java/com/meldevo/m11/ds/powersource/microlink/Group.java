package com.meldevo.m11.ds.powersource.microlink;

import com.meldevo.m11.arch.ObjectId;

public class Group {
	
	/** The OID prefix of the group */
	public static final ObjectId kOid = new ObjectId("3.1.18");
}
