package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>LoggedEvents</i>.
 *
 */
public class LoggedEvents {

	/**
	  *
	  * Number of this node on its object branch.
	  *
	  */
	private static final String kUniqueOid = "5";

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
