/*
 * Builds this node's Object ID from the omaha Group ID plus branch number 6 with a dot, yielding
 * 3.4.10.6.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>ResetEnvironmentToDefaults</i>.
 *
 */
public class ResetEnvironmentToDefaults
{
  private static final String kUniqueOid = "6";
  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
