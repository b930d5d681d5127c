package com.meldevo.m11.ds.powersource.control;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for attribute  .
 */
public class ExtendedSleep {
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "16";
	
	/**
	 * The OID for this data item
	 */
    public static final ObjectId kOid = 
    	new ObjectId( Group.kOid + "." + kUniqueOid );
    
    /**
     * Each value is one word at the same 18-word budget. Values for this attribute: 0 means
     * extended sleep is not supported and 1 means it is supported.
     */
    public static final int kNotSupported = 0;
    public static final int kIsSupported = 1;
}
