package com.meldevo.pcns.snmp.utils;

/**
 * Represents an SNMP trap/inform notification server
 *
 */
public class ApcSNMPTrapNMS {

	/**
	 * IP address of the NMS to send traps/informs to.
	 */
	private String NMSip;
	
	/**
	 * Port of the NMS to send traps/informs to.
	 */
	private int NMSport;
	
	/**
	 * Type/version of the SNMP for traps/informs sent to the NMS
	 */
	public SNMPType type; 
	
	/**
	 * A mapping to a user profile for SNMP v1 & v2
	 */
	private String profile;
		
	/**
	 * For SNMP3 also need user credentials
	 */
	private ApcSNMPv3User user = null;

	/**
	 * True if this NMS is currently a trap target
	 */

	private Boolean enabled;
	
	/**
	 * Possible types
	 *
	 */
	public enum SNMPType {
		/**
		 * Only two types; V1 covers both SNMP v1 and v2 targets, which use a profile instead of v3
		 * credentials.
		 */
		V1, V3;
	}
	
	/**
	 * @param enabled 	true if it should be a trap target
	 * 
	 */
	public ApcSNMPTrapNMS(String ip, int port, SNMPType type, String prof, Boolean enabled){
		this.NMSip = ip;
		this.NMSport = port;
		this.type = type;
		this.profile = prof;
		this.enabled = enabled;
	}
	
	/**
	 * @param enabled 	true if it should be a trap target
	 * 
	 */
	public ApcSNMPTrapNMS(String ip, int port, SNMPType type, String prof, Boolean enabled, ApcSNMPv3User details){
		// The v3 user is only set by this constructor; otherwise getV3User returns null.
		this(ip, port, type, prof, enabled);
		this.user = details;
	}
	
	public String getNMSip() {
		return NMSip;
	}

	/**
	 * Returns the boxed value as given, so it can be null if the constructor got null.
	 */
	public Boolean isEnabled() {
		return enabled;
	}

	public int getNMSport() {
		return NMSport;
	}

	public SNMPType getType() {
		return type;
	}

	public String getProfile() {
		return profile;
	}

	public ApcSNMPv3User getV3User() {
		return user;
	}
	
}
