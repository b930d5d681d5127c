/*
 * Holds one object id: the consolidator group id in this package, with ".14" appended.
 */
package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class CommunicateToConsole {

	private static final String kUniqueOid = "14";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
