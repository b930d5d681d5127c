/*
 * Lists twelve hardware-failure codes as plain ints numbered 1 through 12, alongside the ObjectId
 * for this event.
 */
package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class HardwareFailure 
{
    /**
     * Values run consecutively with no gaps and none is 0, so a new code needs a number not
     * already taken here.
     */
    public final static int kBypassContactorFailed = 1;
    public final static int kBypassInternalFault = 2;
    public final static int kBypassRelayMalfunction = 3;
    public final static int kContactorStuckInBypass = 4;
    public final static int kContactorStuckInOnPosition = 5;
    public final static int kBasePowerSupplyFailure = 6;
    public final static int kBatteryChargerFailure = 7;
    public final static int kInverterFault = 8;
    public final static int kMainRelayMalfunction = 9;
    public final static int kBaseModuleFanFault = 10;
    public final static int kFanFailure = 11;
    public final static int kSystemLevelFanFault = 12;
    
    private static final String kUniqueOid = "5";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + HardwareFailure.kUniqueOid);
}
