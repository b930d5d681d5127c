package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the ExecuteCommandFile.
 * This file will be executed when the command is invoked.
 */
public class ExecuteCommandFile
{
	/**
	 * The ExecuteCommandFile's unique OID within its group.
	 */
	private static final String kUniqueOid = "2";

	/**
	 * The ExecuteCommandFile's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
