package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* Outlet Control command
*/

public class OutletControl {

	private static final String kUniqueOid = "1";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	/** Values */
	public static final int kOff = 0;
	/**
	 * 0 means off, which differs from the value schemes that start at 1 elsewhere in this package.
	 */
	public static final int kOn = 1;
	public static final int kReboot = 2;
}
