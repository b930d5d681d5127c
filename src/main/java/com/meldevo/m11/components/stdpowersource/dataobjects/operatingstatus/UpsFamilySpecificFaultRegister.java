package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

/**
 * Constants detailing the bit fields within the Ups Family Specific Fault Register.
 * Note that both bit 5 and bit 7 are referred to as "Internal Thermal Alert" when writing
 * to the fault register TO the NMC but this bit is returned from the NMC in the NMC status
 * register.  This register is the only register from which this value is read.
 */
public class UpsFamilySpecificFaultRegister {

	/**
	 * Constant referenced when determining if an over temp condition has triggered a fault.
	 */
	public static final int kInternalTempExceededBit = 5;
	
	/*
	 * Loss of parallel redundancy
	 */
	public static final int kParallelRedundancyLostBit = 7;
}
