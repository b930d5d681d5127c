package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  /**
   * Must begin with "3.5.2" so ids here stay inside the internal event tree.
   */
  public static final ObjectId kOid = new ObjectId ( "3.5.2.1" );
}
