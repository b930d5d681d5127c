package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>ExecuteNow</code> has the attributes to execute the action command 
 * immediately.
 *
 */
public class ExecuteNow
{
   /** OID number */
   private static final String kUniqueOid = "7";
   /** ObjectId for <code>ExecuteNow</code> */
   public static final ObjectId kOid =
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
