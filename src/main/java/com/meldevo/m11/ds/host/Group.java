/*
 * Holds the host root id "3.3", written as a literal string.
 */
package com.meldevo.m11.ds.host;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.3" );
}
