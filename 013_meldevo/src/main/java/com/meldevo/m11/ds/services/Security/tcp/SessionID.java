/*
 * Holds one constant object identifier: Group.kOid, a dot, then the suffix 1.
 */
package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.arch.ObjectId;

public class SessionID {
   private static final String kUniqueOid = "1";
   
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
