/*
 * Gives the power-restored event its object id (group id plus ".2") and names power-failed as the
 * only event that cancels it.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public class PowerRestored
{
   private static final String kUniqueOid = "2";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

   /**
    * Mirrors PowerFailed.getCancellationEvents, so each of the two events lists the other as its
    * single cancellation event.
    */
   public static final Enumeration getCancellationEvents()
   {
      Vector vector = new Vector(1);
      vector.addElement(PowerFailed.kOid);
      return vector.elements();
   }
}
