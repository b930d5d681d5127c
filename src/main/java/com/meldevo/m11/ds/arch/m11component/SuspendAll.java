/*
 * Defines SuspendAll's object id as Group.kOid, a dot, then the suffix "6".
 */
package com.meldevo.m11.ds.arch.m11component;

import com.meldevo.m11.arch.ObjectId;

public class SuspendAll {
static private final String kUniqueOid = "6";

public static final ObjectId 
  kOid= new ObjectId(Group.kOid +"."+ kUniqueOid);
}
