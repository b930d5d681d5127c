package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object capable of holding the current directory path
 *
 */
public class CurrentDirectory
{
  private static final String kUniqueOid = "1";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
