/*
 * Holds the ObjectId for AddRule: this package's Group id followed by ".8".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * AddRule
 *
 */
public class AddRule {
  private static final String kUniqueOid = "8";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
