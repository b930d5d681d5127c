/*
 * Names six entries of group "3.4.10", each given the ObjectId "3.4.10." plus its id at
 * construction; getGroup returns a new ObjectId for the group on every call.
 */
package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

public enum Omaha
{
	FlexEventList("1"),
	FlexEventGroupList("2"),
	FlexEventActionList("3"),
	ResetApplicationToDefaults("4"),
	ProductVersion("5"),
	ResetEnvironmentToDefaults("6");

	private static final String GROUP = "3.4.10";
	private final ObjectId objectId;

	public static ObjectId getGroup()
	{
		return new ObjectId(GROUP);
	}

	Omaha(String id)
	{
		this.objectId = new ObjectId(GROUP + "." + id);
	}

	public ObjectId getObjectId()
	{
		return objectId;
	}
}
