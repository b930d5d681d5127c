/*
 * Holds the ObjectId for RemoveRule: this package's Group id followed by ".9".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * RemoveRule
 *
 */
public class RemoveRule {
  private static final String kUniqueOid = "9";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
