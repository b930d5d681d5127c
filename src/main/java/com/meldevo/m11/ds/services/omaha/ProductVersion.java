/*
 * Builds this node's Object ID by appending branch number 5 to the omaha Group ID, giving
 * 3.4.10.5.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for <i>ProductVersion</i>.
 *
 */
public class ProductVersion
{
  private static final String kUniqueOid = "5";
  public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
