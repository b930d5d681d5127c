package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object for the internal events group
 */
public class Group {
  public static final ObjectId kOid = new ObjectId( "3.5.2.3" );
}
