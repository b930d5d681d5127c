package com.meldevo.m11.ds.powersource.communication.usb;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the USB id string which is used to access the device via USB.
 * This variable is valid only if the device interface type is set to usb
 */
public class USBId {
    private static final String kUniqueOid = "1";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
