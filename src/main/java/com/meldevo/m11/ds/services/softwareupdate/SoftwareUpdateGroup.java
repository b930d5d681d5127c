/*
 * Maps software update settings to ObjectIds under one prefix and defines two separate sets of int
 * codes alongside them.
 */
package com.meldevo.m11.ds.services.softwareupdate;

import com.meldevo.m11.arch.ObjectId;

public enum SoftwareUpdateGroup
{
   AutoUpdateEnabled    ("1"),
   IsUpdateAvailable    ("5"),
   UpdateStatus         ("6"),
   LastChecked          ("7"),
   UpdateVersion        ("8"),
   UpdateURL            ("9"),
   UpdateDescription    ("10"),
   CheckForUpdate       ("11"),
   UpdateInterval       ("12"),
   Proxy                ("13"),
   ProxyPort            ("14");

   private static final String GROUP = "3.4.234.";

   private final ObjectId objectId;
   
   public static ObjectId getGroup ()
   {
      return new ObjectId (GROUP);
   }

   private SoftwareUpdateGroup (String suffix)
   {
      objectId = new ObjectId (GROUP + suffix); 
   }
   
   public ObjectId getObjectId ()
   {
      return objectId;
   }
   
   /**
    * This set runs from 1 to 4. The next set runs from 0 to 5 and overlaps it, so 1 is both kNone
    * and kOK, and a bare value does not show which set it came from.
    */
   public static final int kNone         = 1;
   public static final int kDownloadOnly = 2;
   public static final int kTextOnly     = 3;
   public static final int kTextDownload = 4;
   
   public static final int kStarting          = 0;
   public static final int kOK                = 1;
   public static final int kInvalidURL        = 2;
   public static final int kUnableToConnect   = 3;
   public static final int kInvalidResponse    = 4;
   public static final int kUPSInfoMissing    = 5;
   
}
