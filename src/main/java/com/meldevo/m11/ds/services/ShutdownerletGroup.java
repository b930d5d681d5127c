package com.meldevo.m11.ds.services;

import com.meldevo.m11.arch.ObjectId;

public enum ShutdownerletGroup
{
	/**
	 * The name of the Shutdownerlet
	 * 
	 */
	Name("1"),
	/**
	 * The ID of the Shutdownerlet
	 * 
	 */
	ID("2"),
	/**
	 * When the Shutdownerlet is expected to run
	 * 
	 */
	TimeToExecute("3"),
	/**
	 * The delay before executing the Shutdownerlet
	 * 
	 */
	DelayBeforeExecuting("4"),
	/**
	 * Holds the directory name of the Shutdownerlet
	 * 
	 */
	ShutdownerletDirectory("5"),
	/**
	 * Tells the Shutdownerlet to shut down 
	 * 
	 */
	Shutdown("6");
	
	
	private final ObjectId objectId;
	/**
	 * This group sits under ShutdownGroup's "3.4.1", so Name resolves to "3.4.1.5.1".
	 */
	private static final String GROUP="3.4.1.5";
	
	static public ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}
	
	private ShutdownerletGroup(String id)
	{
		objectId = new ObjectId(GROUP+"."+id);
	}
	
	public ObjectId getObjectId()
	{
		return objectId;
	}
}
