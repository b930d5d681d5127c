package com.meldevo.m11.ds.powersource.communication.serial;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the the COM Port number used for communication.
 * This variable is valid only if the device interface type is set to
 * SerialUPSLink or SerialContactClosure.
 */
public class ComPort {
    /**
     * Joined to the serial Group OID. Per the class comment, it only applies when the interface
     * type is SerialUpsLink or SerialContactClosure.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
