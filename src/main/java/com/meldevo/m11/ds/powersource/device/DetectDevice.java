package com.meldevo.m11.ds.powersource.device;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class represent the data definition for action.
 */
public class DetectDevice {
	/**
	 * The Device is detected.
	 */
	public static final int kDeviceDetected = 1;
	/**
	 * The Devise is not responding.
	 */
	public static final int kDeviceNotResponding = 2;
	/**
	 * Reset the device.
	 */
	public static final int kDeviceReset = 3;
	/**
	 * Suspend the device.
	 */
	public static final int kDeviceSuspend = 4;
	/**
	 * The unique OID component that represents this data item
	 */
	private static final String kUniqueOid = "7";
	
	/**
	 * The OID for this data item
	 */
    public static final ObjectId kOid = 
    	new ObjectId( Group.kOid + "." + kUniqueOid );
}
