/*
 * Two remote-shutdown events, each with an ObjectId made from the "3.5.1.9." prefix plus its
 * index; Groupoid holds one shared ObjectId for the prefix alone.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;

public enum RESTEvents {

	RemoteShutdownEvent ("1"),
	RemoteShutdownEventResolved ("2");

	private static final String GROUP = "3.5.1.9.";
	
	public static final ObjectId Groupoid = new ObjectId(GROUP);
	
	private final ObjectId objectId;

	
	RESTEvents(String index){
		objectId = new ObjectId(GROUP + index);
	}
	
	public ObjectId getObjectId() {
		return objectId;
	}
}
