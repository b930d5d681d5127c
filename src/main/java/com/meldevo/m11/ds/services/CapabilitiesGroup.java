package com.meldevo.m11.ds.services;

import com.meldevo.m11.arch.ObjectId;

public enum CapabilitiesGroup
{
	OSshutdown("1");

	/**
	 * No trailing dot here, so the constructor inserts one: OSshutdown becomes "3.4.1.6.1".
	 */
	private static final String GROUP = "3.4.1.6";
	private final ObjectId objectId;

	/**
	 * Returns a new ObjectId for the group prefix on every call.
	 */
	public static ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}

	CapabilitiesGroup(String id)
	{
		this.objectId = new ObjectId(GROUP + "." + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
