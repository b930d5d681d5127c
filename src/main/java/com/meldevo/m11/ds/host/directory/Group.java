package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

/**
 * Ids used to specify the paths that the host will need 
 * to perform its duties
 */
public class Group
{
  /**
   * Prefix for the host path ids, which append ".1" to ".3".
   */
  public static final ObjectId kOid = new ObjectId( "3.3.2" );
}
