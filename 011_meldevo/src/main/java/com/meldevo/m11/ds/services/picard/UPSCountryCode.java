package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the UPS Country Code
 */
public class UPSCountryCode {

    private static final String kUniqueOid = "23";

    /**
     * The unique object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /** Unknown country code */
    public static final int kUnknown     = 0;    

    /** 100V UPS */
    public static final int k100VAC       = 1;  

    /** 120V UPS */
    public static final int k120VAC       = 2;  

    /** 220-230-240V UPS */
    public static final int k220230240VAC = 3;  

    /** 208V UPS */
    public static final int k208VAC       = 4;   

    /** 200V UPS */
    public static final int k200VAC       = 5;  

    /** 120V UPS Stallion Series */
    public static final int k120VACStallion     = 6;    

    /** 208V UPS Stallion Series */
    public static final int k208VACStallion     = 7;  

} // UPSCountryCode
