package com.meldevo.m11.ds.powersource.adapter;

import com.meldevo.m11.arch.ObjectId;

/**
* Object id of the MA Status Page.
*
*/
public class MaStatusPage
{
  private static final String kUniqueOid = "1";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
