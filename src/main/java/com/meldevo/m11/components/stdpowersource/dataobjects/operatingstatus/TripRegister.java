package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

/**
 * Constant values for the TRIP Register.
 */
public class TripRegister {

	/**
	 * Bit number which indicates that the battery has dropped below
	 * a minimum level and transfer to bypass is imminent.
	 */
	public static final int kLowBatteryShutdownBit = 0;
	
	/**
	 * Bit number which indicates that an overload has caused a transfer
	 * to fail
	 */
	public static final int kBatteryTransferFailedDueToOverloadBit = 1;

	/**
	 * Bit number which indicates that the main relay is not closed when
	 * it should be open (indicating inability to transfer to battery)
	 */
	public static final int kMainRelayFaultBit = 2;
	
	/**
	 * Bit number which indicates that the power source is in a sleep mode due to
	 * start abnormally low battery capacity
	 */
	public static final int kSleepModeBit = 3;
	
	/**
	 * Bit number which indicates that a graceful shutdown request has been received
	 */
	public static final int kShutdownMode = 4;
	
	/**
	 * Bit number which indicates that there is an issue with the battery charger
	 */
	public static final int kBatteryChargerFaultBit = 5;
	
	/**
	 *  Indicates if the bypass relay has detected a state fault
	 */
	public static final int kBypassRelayFaultBit = 6;
	
	/**
	 * Indicates whether or not the powersource shutdown was caused by a high 
	 * temperature (exceeding the limit).
	 */
	public static final int kInternalTempExceededBit = 7;
}
