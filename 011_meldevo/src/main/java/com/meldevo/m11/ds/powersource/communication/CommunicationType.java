package com.meldevo.m11.ds.powersource.communication;

import com.meldevo.m11.arch.ObjectId;

/**
 * Defines which media is used for communication with the device.
 */
public class CommunicationType {
    
    /**
     * Unknown indicates that this value is unknown
     */
    public static final int kUnknown = 0;
    
    /**
     * SerialUPSLink indicates use of SerialUPSLink communication
     */
    public static final int kSerialUpsLink = 1;
    
    /**
     * TCPIP indicates use of TCPIP communication
     */
    public static final int kTCPIP = 2;
    
    
    /**
     * Universal serial device type
     */
    public static final int kUSB = 3;
    
    /**
     * Serial Contact Closure
     */
    public static final int kSerialContactClosure = 4;
    
    /**
     * Suffix under the communication Group OID. Type codes run from 0 (kUnknown) to 4, and a new
     * medium needs a new code.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the variable.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
