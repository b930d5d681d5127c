/*
 * Gives the power-failed event its object id (group id plus ".1") and names power-restored as the
 * only event that cancels it.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public class PowerFailed
{
   private static final String kUniqueOid = "1";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

   /**
    * Builds a new one-element Vector on each call, so no caller can alter the list another caller
    * sees.
    */
   public static final Enumeration getCancellationEvents()
   {
      Vector vector = new Vector(1);
      vector.addElement(PowerRestored.kOid);
      return vector.elements();
   }
}
