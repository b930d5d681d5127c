package com.meldevo.m11.ds.powersource.control;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for attribute  .
 */
public class TurnOff {
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "11";
	
	/**
	 * The OID for this data item
	 */
    public static final ObjectId kOid = 
    	new ObjectId( Group.kOid + "." + kUniqueOid );
    
    /**
     * The command name that can be used to specify that this method
     * should be invoked.
     */
    public static final String kTurnOffCommand =
    	"TurnOff";
}
