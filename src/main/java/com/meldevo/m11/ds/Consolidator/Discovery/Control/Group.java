package com.meldevo.m11.ds.Consolidator.Discovery.Control;

import com.meldevo.m11.arch.ObjectId;

public class Group {

	/* This group controls the functionality of the discovery agent.
	*/
	static public final ObjectId kOid = new ObjectId("3.8.1.2");
}
