/*
 * Holds the battery group id "3.1.8", which every battery id in this package extends.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.1.8" );
}
