/*
 * Holds one object id: the discovery config group id plus ".2", beside GetSubnetList's ".1".
 */
package com.meldevo.m11.ds.Consolidator.Discovery.Config;

import com.meldevo.m11.arch.ObjectId;

public class SetSubnetList {

	private static final String kUniqueOid = "2";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
