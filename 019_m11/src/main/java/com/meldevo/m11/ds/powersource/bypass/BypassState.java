package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object that relates to the possible states of the bypass state of the powersource
 *
 */
public class BypassState
{
  /**
   * Unknown is 1 here, not 0; callers must not assume zero means unknown.
   */
  public static final int  kUnknown    = 1;
  public static final int  kNotInBypass    = 2;
  public static final int  kInBypass    = 3;

  private static final String  kUniqueOid    = "1";
  /**
   * Suffix "1"; BypassReason takes "2" under the same Group.
   */
  public static final ObjectId  kOid         = new ObjectId( Group.kOid+"."+kUniqueOid );
}
