package com.meldevo.m11.ds.powersource.communication.serial;

import com.meldevo.m11.arch.ObjectId;

/**
 * The variable specifies if communication with the device is running
 */
public class CommunicationStatus {
    /**
     * Established indicates that communication is established
     */
    public static final int kEstablished = 1;
    
    /**
     * Not established indicates that communication is not established
     */
    public static final int kNotEstablished = 2;

    /**
     * Same constants and suffix as the other CommunicationStatus classes, but the OID differs
     * because Group resolves to this package's serial group.
     */
    private static final String kUniqueOid = "1";

    /**
     * The OID of the variable.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
