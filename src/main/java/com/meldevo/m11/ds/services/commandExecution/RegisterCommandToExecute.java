package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>RegisterCommandToExecute</code> has attributes to register the command
 * to be executed.
 *
 */
public class RegisterCommandToExecute
{
   /** OID number */
   private static final String kUniqueOid = "3";
   /** ObjectId for <code>RegisterCommandToExecute</code> */
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
