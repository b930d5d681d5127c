package com.meldevo.m11.ds.Consolidator.Discovery.Config;

import com.meldevo.m11.arch.ObjectId;

public class Group {

	/* This group contains config options for the discovery agent.
	*/
	static public final ObjectId kOid = new ObjectId("3.8.1.1");
}
