/*
 * Configuration entries for one setting group, each mapped to an ObjectId formed by appending its
 * index to the "3.10." prefix; getGroup builds a new ObjectId for the prefix alone on every call.
 */
package com.meldevo.m11.ds.esxiconfiguration;

import com.meldevo.m11.arch.ObjectId;

public enum ESXIConfig {

	ChangeMode("1");

	private final ObjectId objectId;
	public final static int UNINITIALISED = 0;
	public final static int STANDALONEHOST = 1;
	public final static int ESXiHOSTWITHVCENTER = 2;
	
	private static final String GROUP = "3.10.";

	ESXIConfig(String index) {
		objectId = new ObjectId(GROUP + index);
	}

	public ObjectId getObjectId() {
		return objectId;
	}
	
	public static ObjectId getGroup() {
		return new ObjectId(GROUP);
	}
}
