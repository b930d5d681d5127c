/*
 * Defines auto-update events, each holding an ObjectId made by appending its index to a shared
 * group prefix.
 */
package com.meldevo.m11.ds.events.autoupdate;

import com.meldevo.m11.arch.ObjectId;

public enum AutoUpdateEvents {
		
	UpdateAvailable ("1"),
	NotifyOnlyUpdateAvailable("2");
	 
	 private static final String GROUP="3.5.3.4.";
	
	 private final ObjectId objectId;
	
	AutoUpdateEvents(String index) {
		// For example, NotifyOnlyUpdateAvailable is built from the string "3.5.3.4.2".
		objectId=new ObjectId(GROUP+index);
	}
	
	public ObjectId getObjectId() {
		return objectId;
	}
}
