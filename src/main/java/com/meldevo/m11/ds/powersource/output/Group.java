package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
 * A class to hold the OID for the Power Source Output Group of objects.
 */
public class Group
{
   /**
    * Parent OID for the output objects; all child OIDs in this package derive from it.
    */
   public static final ObjectId kOid = new ObjectId( "3.1.5" );
}
