package com.meldevo.m11.ds.events.consolidatorEvents.DeviceList;

import com.meldevo.m11.arch.ObjectId;

public class ServerAddition {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    * Offered by the DeviceList class.  Provides information about an attempt to add an AP
    * device to the device list.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /**
     * Only kSuccess means the device was added. Codes 2 to 8 give the reason an addition did not
     * go through, except kCouldNotApplyProfile, which the note marks as informational. Keep the
     * values distinct, because receivers compare the numbers.
     */
    public static final int kSuccess             = 1;
    public static final int kCouldNotConnect     = 2;
    public static final int kAlreadyOnList       = 3;
    public static final int kUnknownHost         = 4;
    public static final int kCouldNotApplyProfile = 5;  //!< No error if a stored profile could not be applied. Just telling you..
    public static final int kReachedNodeLimit    = 6;
    public static final int kAlreadyConnected	= 7;	//!< Attempt to connect to PowerChute who registered with us, but who is on the node list due to discovery.
    public static final int kBadSecurity = 8;	//!<  Non secure connection attmempted

}
