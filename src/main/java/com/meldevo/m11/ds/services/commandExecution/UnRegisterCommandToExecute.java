package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>UnRegisterCommandToExecute</code> has attributes to unregister the
 * command to be executed.
 *
 */
public class UnRegisterCommandToExecute
{
   /** OID number */
   private static final String kUniqueOid = "5";
   /** ObjectId for <code>UnRegisterCommandToExecute</code> */
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
