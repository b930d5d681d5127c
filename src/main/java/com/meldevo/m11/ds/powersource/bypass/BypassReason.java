/*
 * Builds the bypass reason id from the group id text plus ".2" and defines codes 1 to 5; code 1
 * means not in bypass, which BypassState encodes as 2 instead.
 */
package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class BypassReason 
{
    public final static int kNotInBypass = 1;
    public final static int kHardwareFailure = 2;
    public final static int kSwitchedBypass = 3;
    public final static int kSoftwareBypass = 4;
    public final static int kOverloadBypass = 5;


  private static final String kUniqueOid = "2";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
