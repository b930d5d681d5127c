package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object for the event thrown when all the components
 * have started.
 */
public class AllComponentsStarted {
  private static final String  kUniqueOid = "1";
  /**
   * With the application Group id this builds "3.5.2.2.1".
   */
  public static final ObjectId  kOid = new ObjectId (Group.kOid + "." + kUniqueOid);
  
}
