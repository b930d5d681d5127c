/*
 * Holds the ObjectId for RegisterCommandToExecute: this package's Group id followed by ".3".
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * RegisterCommandToExecute
 *
 */
public class RegisterCommandToExecute {
  private static final String kUniqueOid = "3";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
