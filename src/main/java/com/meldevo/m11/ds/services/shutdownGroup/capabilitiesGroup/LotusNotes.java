/*
 * Publishes the Lotus Notes capability's object id, formed as the capabilities group's id followed
 * by ".2".
 */
package com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup;

import com.meldevo.m11.arch.ObjectId;

/** 
 * Lotus Notes capability oid.
 */
public class LotusNotes {

   private static final String kUniqueOid = "2";

   public static final ObjectId kOid =
         new ObjectId(Group.kOid + "." + kUniqueOid);

}
