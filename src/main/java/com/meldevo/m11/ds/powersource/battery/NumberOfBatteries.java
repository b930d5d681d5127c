/*
 * Builds the battery count id from the battery group id text plus ".7".
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class NumberOfBatteries
{
  private static final String kUniqueOid = "7";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
