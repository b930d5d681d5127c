package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Shared prefix of every flex event GROUP string in this package.
 */
public class Group
{
   public final static ObjectId kOid = new ObjectId( "3.5.1.5" );
}
