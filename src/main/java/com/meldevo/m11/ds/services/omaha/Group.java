package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 *
 * Object ID for the OMaha group.
 *
 */
public class Group
{
  /**
   * Every OMaha node builds its Object ID by appending to this value.
   */
  public static final ObjectId kOid = new ObjectId("3.4.10");
}
