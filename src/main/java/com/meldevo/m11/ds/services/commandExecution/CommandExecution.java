/*
 * Names the operations of group "3.4.2", each holding the ObjectId group, dot and id; getGroup
 * builds the bare group id.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

public enum CommandExecution
{
	/**
	 * Ids skip 2 and 4, so ordinal() does not match the id.
	 */
	ListOfCommandObjects("1"),
	RegisterCommandToExecute("3"),
	UnRegisterCommandToExecute("5"),
	CancelExecution("6"),
	ExecuteNow("7");

	private static final String GROUP = "3.4.2";
	private final ObjectId objectId;

	public static ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}

	CommandExecution(String id)
	{
		this.objectId = new ObjectId(GROUP + "." + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
