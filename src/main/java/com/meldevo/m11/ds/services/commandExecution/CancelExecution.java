package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>CancelExecution</code> has attributes to cancel the
 * execution of a command.
 *
 */
public class CancelExecution
{
   /** OID number */
   private static final String kUniqueOid = "6";
   /** ObjectId for <code>CancelExecution</code> */
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
