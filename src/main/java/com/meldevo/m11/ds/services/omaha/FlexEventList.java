/*
 * Joins the omaha Group ID and branch number 1 with a dot, yielding 3.4.10.1.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>FlexEventList</i>.
 *
 */
public class FlexEventList
{
  private static final String kUniqueOid = "1";
  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
