package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class GUID {

	/* A guid associated with this dataserver.  Guid's are used to identify
	agents which have been recently uninstalled and then reinstalled by the
	console under the appropriate address entry.
	*/
	private static final String kUniqueOid = "16";
	/**
	 * Resolves to "3.8.16", under the consolidator group.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
