/*
 * Holds the ObjectId for ExecuteNow: this package's Group id followed by ".7".
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * ExecuteNow
 *
 */
public class ExecuteNow {
  private static final String kUniqueOid = "7";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
