package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

/**
 * Constants detailing the bit fields within the Model Specific Fault Register located within the "Fault/Event Register"
 */
public class Trip1Register {

	/**
	 * The bit within the Model Specific Fault Register that indicates the fan has failed
	 */
	public static final int kEuFanFailure = 1;
	
	/**
	 * The bit within the Model Specific Fault Register that indicates the power source is in bypass because the battery had been removed.
	 **/
	public static final int kInBypassDueToMissingBatteries = 5;
}
