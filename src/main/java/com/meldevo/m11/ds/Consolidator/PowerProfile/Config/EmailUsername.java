/*
 * Holds one object id: config group id plus ".6"; each suffix in this group must differ.
 */
package com.meldevo.m11.ds.Consolidator.PowerProfile.Config;

import com.meldevo.m11.arch.ObjectId;

public class EmailUsername {

	/* Email from.
	*/
	private static final String kUniqueOid = "6";
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
