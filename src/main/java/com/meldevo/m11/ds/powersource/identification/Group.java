/*
 * Holds the base identifier 3.1.1 that each identification class here extends with a dot and its
 * own suffix.
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
   public static final ObjectId kOid = new ObjectId( "3.1.1" );
}
