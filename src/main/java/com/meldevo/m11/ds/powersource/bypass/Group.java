/*
 * Holds the bypass group id "3.1.6", which all three bypass ids in this package extend.
 */
package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  public static final ObjectId kOid = new ObjectId ( "3.1.6" );
}
