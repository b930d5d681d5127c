package com.meldevo.m11.ds.services;

import com.meldevo.m11.arch.ObjectId;

public enum ShutdownGroup
{
	ShutdownSystem("1"),
	AddShutdownTrigger("2"),
	RemoveShutdownTrigger("3"),
	ShutdownTriggers("4");

	private static final String GROUP = "3.4.1";
	private final ObjectId objectId;

	public static ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}

	ShutdownGroup(String id)
	{
		this.objectId = new ObjectId(GROUP + "." + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
