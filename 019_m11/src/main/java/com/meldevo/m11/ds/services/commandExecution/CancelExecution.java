/*
 * Holds the ObjectId for CancelExecution: this package's Group id followed by ".6".
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * CancelExecution
 *
 */
public class CancelExecution {
  private static final String kUniqueOid = "6";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
