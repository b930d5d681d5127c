package com.meldevo.m11.ds.services.configurationGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for Configuration Group
 *
 */
public class Group {

	/**
	  *
	  * Object ID for this node.
	  *
	  */
	public static final ObjectId kOid = new ObjectId("3.4.10");

}
