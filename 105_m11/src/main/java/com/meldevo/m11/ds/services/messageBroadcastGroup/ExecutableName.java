package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>ExecutableName</i>.
 *
 */
public class ExecutableName {

	/**
	  *
	  * Number of this node on its object branch.
	  *
	  */
	private static final String kUniqueOid = "4";

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
