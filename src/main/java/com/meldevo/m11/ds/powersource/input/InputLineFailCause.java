package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
* A summary of the reason for the last transfer.
*/

public class InputLineFailCause {
    
    
    /**
     * Transfer cause codes from 0 to 8, where 0 means no transfer has happened yet. Stored values
     * must keep these numbers.
     */
    public static final int kNoTransfers = 0;
    public static final int kLowLineVoltage = 1;
    public static final int kHighLineVoltage = 2;
    public static final int kLineRateOfChange = 3;
    public static final int kTurboTrip = 4; /* turbo trip = overload*/
    public static final int kTestCommanded = 5;
    public static final int kGracefulShutdown = 6;
    public static final int kInputFrequencyRange = 7;
    public static final int kBreakerTrip = 8;

	private static final String kUniqueOid = "6";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
