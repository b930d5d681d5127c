package com.meldevo.m11.ds.powersource.device;

import com.meldevo.m11.arch.ObjectId;

/**
 *	Objects that reside within this group provide attributes
 *  organized by group.
 **/
public class Group {

	// Group OID
	/**
	 * OID definition for this group after it has been mounted on
	 * the root tree.
	 */
	public static final ObjectId kOid = 
	new ObjectId("3.1.16");

}
