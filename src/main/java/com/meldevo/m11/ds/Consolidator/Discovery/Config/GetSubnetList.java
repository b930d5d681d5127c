/*
 * Holds one object id, the discovery config group id with ".1" appended, for reading subnets.
 */
package com.meldevo.m11.ds.Consolidator.Discovery.Config;

import com.meldevo.m11.arch.ObjectId;

public class GetSubnetList {

	private static final String kUniqueOid = "1";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
