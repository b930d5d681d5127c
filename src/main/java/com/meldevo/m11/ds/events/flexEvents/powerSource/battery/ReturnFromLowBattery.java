package com.meldevo.m11.ds.events.flexEvents.powerSource.battery;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object which names the event which returns the system back after
 * a low battery event occured.
 */
public class ReturnFromLowBattery {
 private static final String kUniqueOid = "10";
 /**
  * Resolves to this package's Group id plus ".10", not the events Group.
  */
 public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
