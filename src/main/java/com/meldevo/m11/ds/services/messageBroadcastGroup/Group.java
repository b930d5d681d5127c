package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for Message Broadcasting Service Group
 *
 */
public class Group {

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId("3.4.3");

}
