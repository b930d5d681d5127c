/*
 * Holds one constant object identifier: Group.kOid, a dot, then the suffix 2.
 */
package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.arch.ObjectId;

public class GeneralSecurityError {
   private static final String kUniqueOid = "2";
   
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
