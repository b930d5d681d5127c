package com.meldevo.m11.ds.services.runtimeVerificationGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the runtime verification settings (the RuntimeVerificationGroup GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * A literal id; changing it moves VerificationFrequency's OID along with it.
	 */
	public static final ObjectId kOid = new ObjectId( "3.4.13" );
}
