package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents the values in the State register.
 * 
 * 
 */

public class StateRegister
{
	/** Bit definitions for STATE register */
	public static final int kWakingUpBit 							= 0;
    /**
     * These are bit positions 0 to 7, not masks; a caller shifts or tests each bit by its index.
     */
    public static final int kInternalFaultBypassBit 				= 1;
	public static final int kSoftwareBypassBit 						= 2;
    public static final int kSoftwareOrFaultBypassBit				= 3;
	public static final int kReturnFromBypassBit 					= 4;
	public static final int kManualBypassBit 						= 5;
	public static final int kReadyToPowerUponUserCommandBit 		= 6;
	public static final int kReadyToPowerUponLineReturnBit 			= 7;
}
