/*
 * Holds the string keys and two numeric limits used for the SNMP agent's configuration settings,
 * many built by joining a protocol prefix to a name with an underscore.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

public class ConfigurationKeys {


	public static final String SNMP = "SNMP" ;
	public static final String SNMPAGENT = "SNMPAgent" ;
	
	public static final String SNMPv1 = "SNMPv1";
	/**
	 * Built from SNMP rather than a version prefix, giving SNMP_DiscoveryPort.
	 */
	public static final String DISCOVERY_PORT = SNMP + "_" + "DiscoveryPort";
	
	public static final String SNMPv1_ENABLED = SNMPv1 + "_" + "Enabled";
	/**
	 * Keys ending in an underscore, like SNMPv1_Name_Profile_, are prefixes that take a further
	 * suffix to form a full key.
	 */
	public static final String SNMPv1_NAME_PROFILE_ = SNMPv1 + "_" + "Name_Profile_";
	public static final String SNMPv1_ACCESSTYPE_PROFILE_ = SNMPv1 + "_" + "AccessType_Profile_";
	public static final String SNMPv1_NMS_PROFILE_ = SNMPv1 + "_" + "NMS_Profile_";
	
	public static final String LOGGING_LEVEL_OVERRIDE = "Logging_Level_Override";
	
	
	public static final String SNMPv3 = "SNMPv3" ;
	public static final String SNMPv3_ENABLED = SNMPv3 + "_" + "Enabled" ;
	public static final String SNMPv3_NAME_PROFILE_ = SNMPv3 + "_" + "Name_Profile_";
	
	/**
	 * The SNMPv3 profile keys use upper-case middle parts, giving for example
	 * SNMPv3_AUTH_PROTOCOL_Profile_, unlike the mixed-case SNMPv1 keys.
	 */
	public static final String SNMPv3_AUTH_PROTOCOL_PROFILE_ = SNMPv3 + "_" + "AUTH_PROTOCOL" + "_" + "Profile_";
	public static final String SNMPv3_AUTH_PPHRASE_PROFILE_ = SNMPv3 + "_" + "AUTH_PASSPHRASE" + "_" + "Profile_";
	
	
	public static final String SNMPv3_PRIV_PROTOCOL_PROFILE_ = SNMPv3 + "_" + "PRIV_PROTOCOL" + "_" + "Profile_";
	public static final String SNMPv3_PRIV_PPHRASE_PROFILE_ = SNMPv3 + "_" + "PRIV_PASSPHRASE" + "_" + "Profile_";	
	
	public static final String SNMPv3_ACCESSTYPE_PROFILE_ = SNMPv3 + "_" + "ACCESS_TYPE" + "_" + "Profile_";
	
	/**
	 * These two limits, 8 and 32, are the only int members; every other member is a String.
	 */
	public static final int SNMPv3_PASSPHRASE_Min = 8;
	public static final int SNMPv3_PASSPHRASE_Max = 32;
	
	public static final String ERRORS ="Errors" ;
	
	/**
	 * TrapReceiver_ begins a key and each underscore-led fragment below ends one, so a middle part
	 * fits between them, as in TrapReceiver_ plus a middle part plus _Port.
	 */
	public static final String TrapReceiver ="TrapReceiver_" ;
	public static final String Enabled = "_Enabled";
	public static final String NMS = "_NMS";
	public static final String Port = "_Port";
	public static final String Type = "_Type";
	public static final String ProfileName = "_ProfileName";
	public static final String SendClearingTrap = "_SendClearingTrap";
	public static final String Delay = "_Delay";
	public static final String RepeatInterval = "_RepeatInterval";
	public static final String RepeatUntilCleared = "_RepeatUntilCleared";
	public static final String RepeatTimes = "_RepeatTimes";
}
