package com.meldevo.m11.ds.services.Snmp;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the SNMP settings (the Snmp GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * A literal, unlike the children, so it never depends on another Group's initialization.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.233" );
}
