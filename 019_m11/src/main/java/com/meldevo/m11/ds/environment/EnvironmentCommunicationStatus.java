/*
 * Defines integer codes for communication status (unknown, none since last reboot, established,
 * lost) and an ObjectId for this value, formed as the package Group id followed by ".2".
 */
package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object to hold the EnvironmentCommunicationStatus
 *
 */
public class EnvironmentCommunicationStatus {
  public static final int  kUnknown              = 0;
  public static final int  kNoCommSinceLastReboot    = 1;
  public static final int  kCommEstablished                = 2;
  public static final int  kCommLost                 = 3;

  private static final String  kUniqueOid              = "2";
  public static final ObjectId  kOid                   = new ObjectId(Group.kOid+"."+kUniqueOid);
}
