/*
 * Builds the bypass contactor status id from the group id text plus ".3" and defines its codes;
 * unknown is 0 here, while BypassState uses 1 for unknown.
 */
package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class BypassContactorStatus
{
    public final static int kUnknown = 0;
    public final static int kContactorNormal = 1;
    public final static int kContactorFailed = 2;


  private static final String kUniqueOid = "3";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
