/*
 * Holds "3.5.2.1.1", the base to which each event id in this package appends its own suffix.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.5.2.1.1" );
}
