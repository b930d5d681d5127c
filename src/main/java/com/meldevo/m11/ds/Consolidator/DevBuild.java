package com.meldevo.m11.ds.Consolidator;

import com.meldevo.m11.arch.ObjectId;

public class DevBuild {

	/* If this box has been flagged as a DevBuild, this oid will actually
	have multiple rows, one set of rows for each component.  Each row in this
	set will have the component name and the corresponding build number for
	that component.
	*/
	private static final String kUniqueOid = "15";
	/**
	 * Resolves to "3.8.15"; one id covers every per-component row, so rows are told apart by
	 * component name rather than by id.
	 */
	static public final ObjectId kOid = new ObjectId (Group.kOid+"."+kUniqueOid);
}
