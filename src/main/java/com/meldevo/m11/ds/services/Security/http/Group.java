package com.meldevo.m11.ds.services.Security.http;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the security ids of the http server; each sibling appends its own suffix.
 */
public class Group
{
	public static final ObjectId kOid = new ObjectId( "3.4.4.2" );
}
