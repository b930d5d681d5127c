/*
 * Gives each runtime-calibration item an ObjectId under the "3.1.11.2." prefix, so
 * LastCalibrationDate becomes "3.1.11.2.3", and holds result codes 1 to 4.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum RuntimeCalibration
{
    LastCalibrationResult("2"), LastCalibrationDate("3");

   /**
    * The codes begin at 1, so 0 matches none of them.
    */
   public static final int UNKNOWN     = 1;
   public static final int PASSED      = 2;
   public static final int FAILED      = 3;
   public static final int IN_PROGRESS = 4;

   private static final String GROUP   = "3.1.11.2.";
   private final ObjectId      objectId;

   RuntimeCalibration(String strNumber)
   {
      objectId = new ObjectId(GROUP + strNumber);
   }

   public ObjectId getObjectId()
   {
      return objectId;
   }
}
