/*
 * Holds one object id for the email server setting: the config group id plus ".5".
 */
package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class EmailServer {

	/* Email server.
	*/
	private static final String kUniqueOid = "5";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
