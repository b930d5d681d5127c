package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

/**
 * Class defining constants for interpreting the NMC cause of transfer values
 */
public class TransferCause {
	  
	/**
	 * Rate of line voltage transfer cause code
	 */
	public static final String kRateOfLineVoltage = "R";

	
	/**
	 * High Line Voltage transfer cause code
	 */
	public static final String kHighLineVoltage = "H";

	
	/**
	 * Low Line Voltage transfer cause code
	 */
	public static final String kLowLineVoltage = "L";

	
	/**
	 * Spike transfer cause code
	 */
	public static final String kSpike = "T";

	
	/**
	 * No transfer cause code
	 */
	public static final String kNoTransfer = "O";

	
	/**
	 * Self test transfer cause code
	 */
	public static final String kSelfTest = "S";

	
	/**
	 * Graceful shutdown transfer cause code
	 */
	public static final String kGracefulShutdown = "K";

	
	/**
	 * Breaker Trip transfer cause code
	 */
	public static final String kBreakerTrip = "B";
}
