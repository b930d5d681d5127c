package com.meldevo.m11.components.SNMPAgent.Util;

/**
 * This class encapsulates all of the access parameters for an SNMP v1 users
 * and any defined NMS destinations
 * 
 */

public class ApcSNMPv1User {
    /**
     * DISABLED is used throughout the agent to skip a profile or user entirely.
     */
    public enum AccessType { READONLY, READWRITE, DISABLED };

    private String theName;        // community name
    private AccessType theAccessType;
    
    private String theNMS; // NMS IP

    public ApcSNMPv1User(String name, AccessType accessType, String destIP) {
        this.theName = name;
        this.theAccessType = accessType;
        this.theNMS = destIP;
    }

    public String getName() { return this.theName; }


    public AccessType getAccessType() {
        return theAccessType;
    }

    public String getNMS() {
        return this.theNMS;
    }

}
