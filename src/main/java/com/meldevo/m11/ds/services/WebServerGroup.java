package com.meldevo.m11.ds.services;

import com.meldevo.m11.arch.ObjectId;

public enum WebServerGroup
{
	SSLEnabled("1");

	private static final String GROUP = "3.4.11";
	private final ObjectId objectId;

	public static ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}

	WebServerGroup(String id)
	{
		this.objectId = new ObjectId(GROUP + "." + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
