/*
 * Builds this node's Object ID by appending branch number 3 to the omaha Group ID, giving
 * 3.4.10.3.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>FlexEventActionList</i>.
 *
 */
public class FlexEventActionList
{
  private static final String kUniqueOid = "3";
  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
