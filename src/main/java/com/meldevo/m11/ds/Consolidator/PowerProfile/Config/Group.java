package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class Group {

	/* This group represents the configuration of the AddOn in the network
	management portion of the netmgt system.
	*/
	static public final ObjectId kOid = new ObjectId("3.8.3.1");
}
