/*
 * Builds this node's Object ID from the omaha Group ID plus branch number 2, giving 3.4.10.2.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>FlexEventGroupList</i>.
 *
 */
public class FlexEventGroupList
{
  private static final String kUniqueOid = "2";
  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
