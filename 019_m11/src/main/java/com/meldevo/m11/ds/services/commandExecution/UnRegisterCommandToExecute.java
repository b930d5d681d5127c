/*
 * Holds the ObjectId for UnRegisterCommandToExecute: this package's Group id followed by ".5".
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * UnRegisterCommandToExecute
 *
 */
public class UnRegisterCommandToExecute {
  private static final String kUniqueOid = "5";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
