package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>ListOfCommandObjects</code> contains a list of command objects that is
 * registered into the command execution service.
 *
 */
public class ListOfCommandObjects
{
   /** OID number */
   private static final String kUniqueOid = "1";
   /** ObjectId for <code>ListOfCommandObjects</code> */
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
