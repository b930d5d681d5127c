/*
 * Holds the internal events id "3.5.2", written as a literal string.
 */
package com.meldevo.m11.ds.events.internalEvents;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.5.2" );
}
