package com.meldevo.m11.ds.services.webServerGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the web server settings (the WebServerGroup GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * The web server settings live under this id; SSLEnabled takes suffix 1.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.11" );
}
