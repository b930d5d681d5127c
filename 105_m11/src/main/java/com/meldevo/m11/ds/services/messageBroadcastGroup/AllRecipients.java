package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>AllRecipients</i>.
 *
 */
public class AllRecipients {

	/**
	  *
	  * Number of this node on its object branch.
	  *
	  */
	private static final String kUniqueOid = "2";

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
