package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents the values defined for a transfer cause.
 * 
 * 
 */
public class TransferCause
{
    /** Constants that represent the possible values for a transfer cause and their respective string values */
    public static final String kRateOfLineVoltage 						= "R";
    /**
     * Single-character codes that a reading of the kTransferCause property is compared against.
     */
    public static final String kHighLineVoltage 		            = "H";
    public static final String kLowLineVoltage 			            = "L";
    public static final String kSpike 								            = "T";
    public static final String kNoTransfer 							        = "O";
    public static final String kSelfTest								        = "S";
    public static final String kGracefulShutdown 						    = "K";
    public static final String kBreakerTrip 							      = "B";
}
