/*
 * Holds the fixed root id "3.4.234" that the AutoUpdate ids here extend.
 */
package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
	public static final ObjectId kOid = new ObjectId( "3.4.234" );
}
