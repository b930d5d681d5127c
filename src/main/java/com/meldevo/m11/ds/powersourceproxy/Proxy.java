/*
 * Attaches to its ChangeMode constant the ObjectId "3.8.1", built once from the "3.8." prefix and
 * its id.
 */
package com.meldevo.m11.ds.powersourceproxy;

import com.meldevo.m11.arch.ObjectId;

public enum Proxy
{
	ChangeMode("1");

	/**
	 * Int codes only, not linked to ChangeMode by this code; the values skip 4.
	 */
	public static final int UNINITIALISED = 0;
	public static final int SINGLE        = 1;
	public static final int MULTIPLE      = 2;
	public static final int PARALLEL      = 3;
	public static final int ADVANCED      = 5;

	private static final String GROUP = "3.8.";
	private final ObjectId objectId;

	Proxy(String id)
	{
		this.objectId = new ObjectId(GROUP + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
