/*
 * Names bit positions 0 to 7 of the TRIP register, with one distinct position per constant.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents value defined for TRIP register.
 * 
 * 
 */
public class TripRegister
{
	public static final int kLowBatteryShutdownBit 							= 0;
	public static final int kBatteryTransferFailedDueToOverloadBit  = 1;
	public static final int kMainRelayFaultBit 							    = 2;
	public static final int kSleepModeBit 								          = 3;
 	/**
 	 * This is bit 4, although its name lacks the Bit suffix that the other constants carry.
 	 */
 	public static final int kShutdownMode 							            = 4;
	public static final int kBatteryChargerFaultBit  						    = 5;
	public static final int kBypassRelayFaultBit 							      = 6;
    public static final int kInternalTempExceededBit						    = 7;
}
