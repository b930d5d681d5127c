/*
 * Gives ObjectIds for two environment data points under the "3.2" group, and getGroup gives one
 * for the group itself; the contact, humidity and temperature identifiers in this package also
 * start with "3.2".
 */
package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

public enum Environment {

	EnvironmentFirmwareRevision("1"),
	EnvironmentCommunicationStatus("2");
	
	// Communication status values
	public static final int ENV_COMM_STATUS_UNKNOWN = 0;
	public static final int	ENV_COMM_STATUS_NO_COMM_SINCE_LAST_REBOOT = 1;
	public static final int	ENV_COMM_STATUS_COMMS_ESTABLISHED = 2;
	public static final int	ENV_COMM_STATUS_COMM_LOST = 3;	
	public static final int	ENV_COMM_STATUS_INTEGRATED_COMMS_ESTABLISHED = 4;
	
	/**
	 * This prefix has no trailing dot, so the constructor inserts one:
	 * EnvironmentCommunicationStatus gives "3.2.2".
	 */
	private final static String GROUP = "3.2";
	private final ObjectId objectId;
	
	public static ObjectId getGroup(){
		return new ObjectId(GROUP);
	}
	
	private Environment(String id) {
		this.objectId = new ObjectId(GROUP + "." + id);
	}
	
	public ObjectId getObjectId(){
		return objectId;
	}
	
}
