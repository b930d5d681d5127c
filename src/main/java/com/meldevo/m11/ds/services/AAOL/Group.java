/*
 * Holds the AAOL base identifier, which the AAOL classes here extend with their own suffixes.
 */
package com.meldevo.m11.ds.services.AAOL;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
   public static final ObjectId kOid = 
      new ObjectId( "3.4.12" );
}
