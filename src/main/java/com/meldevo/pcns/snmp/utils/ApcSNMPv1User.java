package com.meldevo.pcns.snmp.utils;

/**
 * Represents a SNMPv1|2 user profile, local to the SNMP agent.
 * 
 *
 */
public class ApcSNMPv1User {
	
	private String theName;
	private AccessType theAccessType;

	/** NMS address associated with this user */
	private String theNMS;
	
	
	/**
	 * DISABLED is an access level alongside read-only and read-write, and is reused by v3 users.
	 */
	public enum AccessType {
		READONLY,
		READWRITE,
		DISABLED;
	}
	
	public ApcSNMPv1User(String name, AccessType type, String address) {
		this.theName = name;
		this.theAccessType = type;
		this.theNMS = address;
	}

	public String getName() {
		return theName;
	}

	public AccessType getAccessType() {
		return theAccessType;
	}

	public String getNMS() {
		return theNMS;
	}
	
	public String toString() {
		return "[" + theName + ":" + theNMS + "," + theAccessType + "]";
	}
}
