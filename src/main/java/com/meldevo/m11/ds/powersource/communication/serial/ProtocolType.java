package com.meldevo.m11.ds.powersource.communication.serial;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable specifies the protocol type used for communication with the device.
 * If the the device interface variable specifies that a PlugIn is used,
 * this variable specifies which protocol should be used.
 */
public class ProtocolType {

    /**
     * Unknown indicates that this value is unknown
     */
    public static final int kUnknown = 0;

    /**
     * UPSLink indicates the UPSLink protocol is used
     */
    public static final int kUPSLink = 1;

    /**
     * Contact closure indicates that contact closures are monitored
     */
    public static final int kContactClosure = 2;

    /**
     * Suffix under the serial Group OID. Protocol codes start at 0 (kUnknown), and these codes
     * differ from CommunicationType's: kContactClosure is 2 here.
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the variable.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
