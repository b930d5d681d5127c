package com.meldevo.m11.ds.powersource.device;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for attribute  .
 */
public class ElectronicsUnitFanFailure {
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "32";
	
	/**
	 * The OID for this data item
	 */
	public static final ObjectId kOid =
		new ObjectId( Group.kOid + "." + kUniqueOid );
}
