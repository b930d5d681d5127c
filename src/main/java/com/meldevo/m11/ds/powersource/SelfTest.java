/*
 * Gives each self-test item an ObjectId under the "3.1.11.1." prefix, so LastSelfTestResult
 * becomes "3.1.11.1.3", with result codes equal in value to those of RuntimeCalibration.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum SelfTest
{
    LastSelfTestResult("3"), LastSelfTestDate("4");

   public static final int UNKNOWN     = 1;
   public static final int PASSED      = 2;
   public static final int FAILED      = 3;
   public static final int IN_PROGRESS = 4;

   private static final String GROUP   = "3.1.11.1.";
   private final ObjectId      objectId;

   SelfTest(String strNumber)
   {
      objectId = new ObjectId(GROUP + strNumber);
   }

   public ObjectId getObjectId()
   {
      return objectId;
   }
}
