/*
 * Builds the bypass state id from the group id text plus ".1" and defines codes 1 to 4 for
 * unknown, not in bypass, in bypass and returning from bypass.
 */
package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class BypassState
{
    public final static int kUnknown = 1;
    public final static int kNotInBypass = 2;
    public final static int kInBypass = 3;
    public final static int kReturnFromBypass = 4;

  private static final String kUniqueOid = "1";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
