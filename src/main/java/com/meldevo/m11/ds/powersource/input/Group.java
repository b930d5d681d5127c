package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
 * A class to hold the OID for the Power Source Input Group of objects.
 */
public class Group
{
   /**
    * Parent OID for the input objects; changing it moves every child OID too.
    */
   public static final ObjectId kOid = new ObjectId( "3.1.4" );
}
