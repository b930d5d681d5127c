package com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance;

/*
 * This class is used to define the constants for M1 and M3 Abnormal Condition Register.
 * The abnormal conditions are specific for M3 only and will be combined
 * with the M1 values at this class.
 */
public class AbnormalConditionRegister
{

    /**
     * Bit positions are zero-based indexes into the integer parsed from the hex frame read as
     * "05"; bit 0 is the least significant.
     */
    public static final int kPowerModuleFailedBit = 0; 
	

	public static final int kKVAbelowThresholdBit = 4;     
	
	public static final int kLossOfRedundancyBit = 5; 
	
	public static final int kRedundancyBelowThresholdBit = 6; 
	public static final int kBypassContactorStuckInBypassBit = 8;  
	
	public static final int kBypassContactorStuckOnLineBit = 9; 

	public static final int kOverloadBypassBit = 11; 

	/**
	 * Positions are fixed by the device frame, so renumbering any constant changes which fault the
	 * status objects report.
	 */
	public static final int kSystemLevelFanFailureBit = 14; 

	public static final int kNoBatteryBit = 23; 

	public static final int kUpsFamilySpecificFaultBit = 25;

}
