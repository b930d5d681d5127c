package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Holder of the different reasons that the bypass state can be in
 *
 */
public class BypassReason
{
  /**
   * Reasons start at 1, unlike OutputState which uses 0 for unknown.
   */
  public static final int  kNotInBypass    = 1;
  public static final int  kHardwareFailure    = 2;
  public static final int  kSwitchedBypass    = 3;
  public static final int  kSoftwareBypass    = 4;

  private static final String  kUniqueOid    = "2";
  /**
   * Suffix "2" sits beside BypassState's "1" under the same bypass Group.
   */
  public static final ObjectId  kOid         = new ObjectId( Group.kOid+"."+kUniqueOid );

}
