package com.meldevo.m11.components.MicroLinkPowerSource.Device.StateMachine;

/* Use UPSStatus.BF or BatteryStatus.BF as the settlement point to the state machine.
 * Anything that can be indicted from either of these parameters happens in a state machine.
 * 
 * Things that need handling that do not fall into either of these categories should be handled 
 * synchronously with the system.
 * 
 * eg Battery input event may be best handed with a simple frequency assessment for the input ripple frequency.
 * This can then be handed within the UpsStateMachine
*/

public interface IStateMachineUsages {
	/** UPS Status Parameter */
	public static final String kUPSStatus_BF  = "02:0A";
	
	/**
	 * Each flag owns one distinct bit, so several may be set at once in a single UPS status value.
	 * Tests must mask with the flag rather than compare for equality.
	 */
	public static final long kStatusChange          = (1L << 0);  // 0x00001
	public static final long kStateOnline           = (1L << 1);  // 0x00002
	public static final long kStateOnbattery        = (1L << 2);  // 0x00004
	public static final long kStateBypass           = (1L << 3);  // 0x00008
	public static final long kStateOutputOff        = (1L << 4);  // 0x00010
	public static final long kUPSStatusFault        = (1L << 5);  // 0x00020
	public static final long kUPSStatusInputBad     = (1L << 6);  // 0x00040
	public static final long kUPSStatusTest         = (1L << 7);  // 0x00080
	public static final long kUPSStatusPendingOutputOn  = (1L << 8);  // 0x00100
	public static final long kUPSStatusPendingOutputOff = (1L << 9);  // 0x00200
	public static final long kUPSStatusCommanded    = (1L << 10); // 0x00400
	public static final long kUPSStatusMaintenance  = (1L << 11); // 0x00800
	  
}
