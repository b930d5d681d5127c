/*
 * Builds the replacement indicator id from the group id text plus ".6", with code 1 for no
 * replacement needed and code 2 for replacement needed.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class BatteryReplacementIndicator
{
    public final static int kBatteryDoesNotNeedReplacement = 1;
    public final static int kBatteryNeedsReplacement = 2;


  private static final String kUniqueOid = "6";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
