package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the feature level of
 * this UPS.
 */
public class FeatureLevel {
    private static final String kUniqueOid = "29";

   /**
    * The unique object Id. 
    */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

   /**
    * Basic Feature Level.
    */
   public static final int kBasic = 0x01;

   /**
    * Deluxe Feature Level.
    */
   public static final int kDeluxe = 0x02;
}
