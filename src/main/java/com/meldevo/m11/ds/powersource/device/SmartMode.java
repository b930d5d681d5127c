package com.meldevo.m11.ds.powersource.device;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for attribute  .
 */
public class SmartMode {
	/**
	 * The Smart Mode is set.
	 */
	public static final int kSmartModeEnabled = 1;
	/**
	 * The Smart Mode is not set.
	 */
	public static final int kSmartModeNotEnabled = 2;
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "2";
	
	/**
	 * The OID for this data item
	 */
    public static final ObjectId kOid = 
    	new ObjectId( Group.kOid + "." + kUniqueOid );
}
