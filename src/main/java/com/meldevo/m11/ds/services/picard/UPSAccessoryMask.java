package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the UPS Accessory Mask
 */
public class UPSAccessoryMask {

    private static final String kUniqueOid = "24";

    /**
     * The unique object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /** Unknown accessory mask */
    public static final int kUnknown       = 0x00;    

    /** Accessory mask with environment card attached */
    public static final int kEnvironmentCard = 0x01;    

    /** Accessory mask with no accessory or no card attached */
    public static final int kNoAccessory     = 0x02;  

} // UPSAccessoryMask
