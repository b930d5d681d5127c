package com.meldevo.m11.ds.powersource.device;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for attribute  .
 */
public class AbnormalConditionRegister {
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "12";
	
	/**
	 * The OID for this data item
	 */
    public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
    
    /**
	 * OID suffix ".1"
	 */
	public static final String kGeneralError = ".1";
	/**
	 * OID suffix ".2"
	 */
	public static final String kBatterySystemError = ".2";
	/**
	 * OID suffix ".3"
	 */
	public static final String kPowerSystemError = ".3";
}
