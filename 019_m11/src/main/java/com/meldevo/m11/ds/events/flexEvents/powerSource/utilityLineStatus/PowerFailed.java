package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * Object containing the flex event id which occurs when power fails 
 *
 */
public class PowerFailed
{
  private static final String  kUniqueOid = "1";
  public static final ObjectId  kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);

  /**
   * Lists the event ids that cancel this one; currently only PowerRestored.
   */
  public static final Enumeration getCancellationEvents()
  {
    // A fresh Vector per call, so callers cannot change the list others see.
    Vector v = new Vector(1);

    v.addElement( PowerRestored.kOid );

    return v.elements();
  }
}
