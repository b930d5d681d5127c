package com.meldevo.m11.ds.services.configurationGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>ConfigurationItem</i>.
 *
 */
public class ConfigurationItem {

	/**
	  *
	  * Number of this node on its object branch.
	  *
	  */
	private static final String kUniqueOid = "1";

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
