package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownTime {

	/* The number of seconds before system shutdown that the host has to get
	all its users safely logged out.  It also therefore constitutes an
	indirect warning time (best not have too many users logged in when we hit
	that time of impending shutdown.
	*/
	private static final String kUniqueOid = "2";
	/**
	 * Resolves to "3.8.3.1.2"; the value counts in seconds. kVariableShutdownTime in
	 * ConfigurationProfile refers to this setting.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
