/*
 * Joins the omaha Group ID and branch number 4 with a dot, so this node's Object ID is 3.4.10.4.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>ResetApplicationToDefaults</i>.
 *
 */
public class ResetApplicationToDefaults
{
  private static final String kUniqueOid = "4";

  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
