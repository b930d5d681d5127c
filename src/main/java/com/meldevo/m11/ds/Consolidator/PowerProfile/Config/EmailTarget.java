/*
 * Holds one object id for the email destination: the config group id plus ".4".
 */
package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class EmailTarget {

	/* Email destination.
	*/
	private static final String kUniqueOid = "4";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
