/*
 * Holds the operating status base identifier, which the classes here extend with suffixes 1
 * through 7.
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
   public static final ObjectId kOid = new ObjectId( "3.1.3" );
}
