package com.meldevo.m11.ds.powersource.communication.usb;

import com.meldevo.m11.arch.ObjectId;

/**
 * The USB group provides communication variables used to interface UPS hardware.
 * From the Object Database this variable has the Object ID (OID):  3.1.2.5
 */
public class Group {

    /**
     * The OID of this USB group
     */
    public static final ObjectId kOid = new ObjectId("3.1.2.5");
}
