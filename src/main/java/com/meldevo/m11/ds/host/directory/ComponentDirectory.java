package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object capable of holding the component directory
 * 
 */
public class ComponentDirectory 
{  
  private static final String kUniqueOid = "2";

  public static final ObjectId kOid = new ObjectId(Group.kOid+"."+kUniqueOid);
}
