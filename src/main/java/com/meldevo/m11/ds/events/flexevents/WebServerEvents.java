/*
 * Holds the single AccountLockOut event, whose ObjectId is GROUP plus its suffix, giving
 * "3.5.1.8.1"; unlike the sibling enums, it has no eventId.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;

public enum WebServerEvents {
  AccountLockOut("1");

  private static final String GROUP = "3.5.1.8.";
  private final ObjectId objectId;


  WebServerEvents(String suffix){
    objectId = new ObjectId(GROUP + suffix);
  }

  public ObjectId getObjectId(){
    return objectId;
  }

}
