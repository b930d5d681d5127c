/*
 * Names the flex event group ids as constants; values such as "Battery" match what the group
 * descriptors return from getGroupId and pass to EventGroupFormatter as resource keys.
 */
package com.meldevo.m11.components.omaha.flexeventgroupdescriptors;

public class FlexEventGroups
{
	public static final String kTemperature = "Temperature";
	public static final String kDiagnostics = "Diagnostics";
	public static final String kBattery = "Battery";
	public static final String kUtilityLineStatus = "UtilityLineStatus";
	public static final String kBypass = "Bypass";
	/**
	 * The value is plural, matching the id CommunicationGroupDescriptor uses, though its class
	 * name is singular.
	 */
	public static final String kCommunications = "Communications";
	public static final String kRedundancy = "Redundancy";
	public static final String kLoadCapability = "LoadCapability";
	public static final String kShutdown = "Shutdown";
	public static final String kEnvironment = "Environment";
	public static final String kMultipleEvent = "MultipleEvent";
	public static final String kWebServer = "WebServer";
}
