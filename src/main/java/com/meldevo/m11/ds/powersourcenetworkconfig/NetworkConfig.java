/*
 * Gives its one constant, ChangeMode, an ObjectId fixed at construction as "3.9." plus its id,
 * that is "3.9.1".
 */
package com.meldevo.m11.ds.powersourcenetworkconfig;

import com.meldevo.m11.arch.ObjectId;

public enum NetworkConfig
{
	ChangeMode("1");
	
	public static final int IPV4     = 1;
	public static final int IPV6     = 2;
	
	/**
	 * GROUP is a compile-time constant, which is why the enum constructor may read it.
	 */
	private static final String GROUP = "3.9.";
	private final ObjectId objectId;
	
	NetworkConfig(String id)
	{
		this.objectId = new ObjectId(GROUP + id);
	}
	
	public ObjectId getObjectId()
	{
		return objectId;
	}
}
