/*
 * Defines AAOLApplicationURL's object id as Group.kOid, a dot, then the suffix "6".
 */
package com.meldevo.m11.ds.services.AAOL;

import com.meldevo.m11.arch.ObjectId;

public class AAOLApplicationURL {
static private final String kUniqueOid = "6";

public static final ObjectId 
  kOid= new ObjectId(Group.kOid +"."+ kUniqueOid);
}
