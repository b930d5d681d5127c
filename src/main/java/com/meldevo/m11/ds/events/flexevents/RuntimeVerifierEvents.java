/*
 * Defines six runtime verifier event constants, each building an ObjectId from GROUP plus its
 * suffix, so RunTimeExceeded gets "3.5.1.6.1"; the first four also carry an eventId string, while
 * the last two leave getEventId returning null.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;

public enum RuntimeVerifierEvents {
  RunTimeExceeded("1", "204"),
  RunTimeWithinRange("2", "205"),
  RunTimeRemaining("3","206"),
  RunTimeRemainingCleared("4","207"),
  RunTimeRemainingCmdFile("5"),
  RunTimeRemainingCmdFileCleared("6");


  private static final String GROUP = "3.5.1.6.";
  private final ObjectId objectId;
  private String eventId;


  RuntimeVerifierEvents(String suffix){
    objectId = new ObjectId(GROUP + suffix);
  }

  RuntimeVerifierEvents(String suffix, String eventId){
    objectId = new ObjectId(GROUP + suffix);
    this.eventId = eventId;
  }
  public ObjectId getObjectId(){
    return objectId;
  }

  public String getEventId(){
    return  eventId;
  }

}
