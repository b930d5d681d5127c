/*
 * Holds the power source root id "3.1", spelled out rather than derived.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.1" );
}
