package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the language preference of
 * this control appliance.
 */
public class DisplayLanguage {
   private static final String kUniqueOid = "27";

   /**
    * The unique object Id. 
    */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
