package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the UPS Feature Mask
 */
public class UPSFeatureMask {

    private static final String kUniqueOid = "22";

    /**
     * The unique object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /** Unknown universal interface mask */
    public static final int kUnknown    = 0x00;    

    /** BackUPS Universal Interface */
    public static final int kBackUPS    = 0x01;  

    /** Matrix Universal Interface */
    public static final int kMatrix     = 0x02;  

    /** BackUPS Pro Universal Interface */
    public static final int kBackUPSPro = 0x04;  

    /** PowerStack Universal Interface */
    public static final int kPowerStack = 0x08;      

    /** SmartUPS3G Universal Interface */
    public static final int kSmartUPS3G = 0x10;

    /** SmartUPS35G Universal Interface */
    public static final int kSmartUPS35G = 0x20;

    /** SmartUPS420620 Universal Interface */   
    public static final int kSmartUPS420620 = 0x40;

    /** SmartUPSXL Universal Interface */   
    public static final int kSmartUPSXL = 0x80;

    /** SmartUPS36G Universal Interface */   
    public static final int kSmartUPS36G = 0x100;

    /** SmartUPS -Orangeline/GreenLine Universal Interface */   
    public static final int kSmartUPSOL = 0x200;
    
    /** Stallion UPS Universal Interface */
    public static final int kStallion = 0x400;
    
    /** Extended Sleep Capable Universal Interface */
    public static final int kExtendedSleep = 0x800;
    
    /** SmartUPS -Orangeline/GreenLine rev2 Universal Interface */
    public static final int kSmartUPSOLRev2 = 0x1000; 

    /** SmartUPS4G Universal Interface */
    public static final int kSmartUPS4G = 0x2000; 

    /** SmartUPS Fox Universal Interface */
    public static final int kSmartUPSFox = 0x4000;

    /** SmartUPS Cougar Universal Interface */
    public static final int kSmartUPSCougar = 0x8000;

    /** SmartUPS -Orangeline/GreenLine rev3 Universal Interface */
    public static final int kSmartUPSOLRev3 = 0x10000; 

} // UPSFeatureMask
