/*
 * Maps each constant to one ObjectId, built once in the constructor from the "3.11." prefix plus
 * its id, so ChangeMode is "3.11.1".
 */
package com.meldevo.m11.ds.powersource.communication;

import com.meldevo.m11.arch.ObjectId;

public enum TCPIPCommunicationMethod
{
	ChangeMode("1");
	
	/**
	 * Plain int codes; nothing here links them to the enum constants.
	 */
	public static final int UNICAST   = 1;
	public static final int MULTICAST = 2;

	private static final String GROUP = "3.11.";
	private final ObjectId objectId;
	
	TCPIPCommunicationMethod(String id)
	{
		this.objectId = new ObjectId(GROUP + id);
	}
	
	public ObjectId getObjectId()
	{
		return objectId;
	}
}
