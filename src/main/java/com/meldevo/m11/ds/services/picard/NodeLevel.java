package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the node count level of
 * this UPS.
 */
public class NodeLevel 
{
    private static final String kUniqueOid = "28";

   /**
    * The unique object Id. 
    */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

   /**
    * 5 Node Level.
    */
   public static final int k5Node = 0x01;

   /**
    * 25 Node Level.
    */
   public static final int k25Node = 0x02;

   /**
    * OEM Node Level.
    */
   public static final int kOem = 0x03;

}
