/*
 * Holds the adapter group id "3.1.13" for ids in this package.
 */
package com.meldevo.m11.ds.powersource.adapter;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.1.13" );
}
