package com.meldevo.m11.ds.powersource.outlets;

import com.meldevo.m11.arch.ObjectId;

/**
* In case of Triple Outlet this is used to Enable/Disable an Outlet Separator
* via software. Used in Outlet Table.
*/

public class OutletSOGControl {

	/**
	 * Suffix "8". This control uses its own three-code scheme, not the five codes used by the
	 * delay settings.
	 */
	private static final String kUniqueOid = "8";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	
	/** Values */
	public static final int kIncrement = 0;
	/**
	 * Steps here are single units only, and kSet is 2, not 4 as it is in the delay classes.
	 */
	public static final int kDecrement = 1;
	public static final int kSet = 2;
}
