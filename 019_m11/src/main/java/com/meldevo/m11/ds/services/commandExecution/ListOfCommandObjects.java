/*
 * Holds the ObjectId for ListOfCommandObjects: this package's Group id followed by ".1".
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * ListOfCommandObjects
 *
 */
public class ListOfCommandObjects {
  private static final String kUniqueOid = "1";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
