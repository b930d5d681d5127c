/*
 * Holds the operating system group id "3.3.3", which Name in this package extends.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.3.3" );
}
