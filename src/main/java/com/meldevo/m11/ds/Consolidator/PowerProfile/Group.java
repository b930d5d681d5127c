package com.meldevo.m11.ds.Consolidator.PowerProfile;

import com.meldevo.m11.arch.ObjectId;

public class Group {

	/* A group containing the power-related configuration items and variables of
	the UPS object.
	*/
	static public final ObjectId kOid = new ObjectId("3.8.3");
}
