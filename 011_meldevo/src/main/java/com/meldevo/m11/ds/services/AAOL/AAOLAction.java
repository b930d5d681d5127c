/*
 * Builds one object id at class load by appending a dot and "4" to this package's Group id.
 */
package com.meldevo.m11.ds.services.AAOL;

import com.meldevo.m11.arch.ObjectId;

/**
 * Only the static id is declared here, so the class is used as a holder and never needs instances.
 */
public class AAOLAction
{
	private static final String kUniqueOid = "4";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
