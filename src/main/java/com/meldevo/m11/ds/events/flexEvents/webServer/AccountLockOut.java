/*
 * Builds the account lock-out id by appending ".1" to the text form of this package's Group id.
 */
package com.meldevo.m11.ds.events.flexEvents.webServer;

import com.meldevo.m11.arch.ObjectId;

public class AccountLockOut
{
  private static final String kUniqueOid = "1";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
