package com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule;

import com.meldevo.m11.arch.ObjectId;

public class PowerModuleFailed
{
	/**
	 * Suffix 3, paired with PowerModuleOk at 4 rather than with Removed.
	 */
	private static final String kUniqueOid = "3";
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
