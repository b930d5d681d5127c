/*
 * Holds the command execution base identifier, which CancelExecution, ExecuteNow and the
 * registration classes extend with suffixes.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
   public static final ObjectId kOid = new ObjectId( "3.4.2" );
}
