/*
 * Holds the strings that the flex event descriptors return from getHTMLId; for example,
 * ContactNormal4Descriptor returns kContactNormal4, which is "ContactNormal4". The names and
 * values repeat those in FlexEventNames, so a descriptor's formatter key and its HTML id are the
 * same text unless only one of the classes is edited. Because every value is a string literal,
 * javac inlines it into the descriptors. A changed id therefore shows up in them only after they
 * are recompiled too. The comment headings group the constants the same way as in the sibling
 * classes.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

/**
 * Container class for string events ids
 * 
 */
public class FlexEventHtmlIds {

	// System Events
	public static final String kMaxInternalTempExceed = "MaxInternalTempExceeded";
	/**
	 * The constant just above is named with "Exceed" but holds "MaxInternalTempExceeded", so
	 * matching by value needs the longer spelling.
	 */
	public static final String kMaxInternalTempInRange = "MaxInternalTempInRange";
	/**
	 * The value "BatteryNeedsReplacement", not the constant name, is what getHTMLId returns.
	 */
	public static final String kBatteryNeedsReplacing = "BatteryNeedsReplacement";
	public static final String kBatteryReplaced = "BatteryReplaced";
	public static final String kLowBattery = "LowBattery";
	public static final String kBatteryDischarged = "BatteryDischarged";
	public static final String kBatteryChargeInRange = "BatteryChargeInRange";
	public static final String kBatteryAdded = "BatteryAdded";
	public static final String kBatteryRemoved = "BatteryRemoved";
	public static final String kBatteryDisconnected = "BatteryDisconnected";
	public static final String kBatteryReconnected = "BatteryReconnected";
	public static final String kPowerFailed = "PowerFailed";
	public static final String kPowerRestored = "PowerRestored";
	public static final String kSmartBoostEnabled = "SmartBoostEnabled";
	public static final String kSmartTrimEnabled = "SmartTrimEnabled";
	public static final String kOverload = "Overload";
	public static final String kOverloadSolved = "OverloadSolved";
	public static final String kBypassEnabled = "BypassEnabled";
	public static final String kBypassDisabled = "BypassDisabled";
	public static final String kBypassContactorFailed = "BypassContactorFailed";
	public static final String kBypassContactorOk = "BypassContactorOk";
	public static final String kManualBypassEnabled = "ManualBypassEnabled";
	public static final String kOverloadBypassEnabled = "OverloadBypassEnabled";
	public static final String kCommunicationEstablished = "CommunicationEstablished";
	public static final String kCommunicationLost = "CommunicationLost";
	public static final String kCommunicationLostOnBattery = "CommunicationLostOnBattery";
	public static final String kNetCommunicationLost = "NetCommunicationLost";
	public static final String kFanFailure = "FanFailure";
	public static final String kFanNormal = "FanNormal";
	public static final String kMinRedundancyLost = "MinRedundancyLost";
	public static final String kMinRedundancyRegained = "MinRedundancyRegained";
	public static final String kMinLoadCapabilityLost = "MinLoadCapabilityLost";
	public static final String kMinLoadCapabilityRegained = "MinLoadCapabilityRegained";
	public static final String kPowerModuleAdded = "PowerModuleAdded";
	public static final String kPowerModuleRemoved = "PowerModuleRemoved";
	public static final String kPowerModuleFailed = "PowerModuleFailed";
	public static final String kPowerModuleOk = "PowerModuleOk";
	public static final String kShutdownInProgress = "ShutdownInProgress";
	public static final String kShutdownCanceled = "ShutdownCanceled";
	public static final String kShutdownStarting = "ShutdownStarting";
	public static final String kRunTimeExceeded = "RunTimeExceeded";
	public static final String kRunTimeWithinRange = "RunTimeWithinRange";
	
	// Environment Events
	public static final String kTempInRangeProbe1 = "TempInRangeProbe1";
	/**
	 * EnvironmentCommunicationLostDescriptor and the humidity descriptors read constants from this
	 * probe block and the communication pair below; renaming any of them breaks those classes at
	 * compile time.
	 */
	public static final String kTempOutOfRangeProbe1 = "TempOutOfRangeProbe1";
	/**
	 * Returned by HumidityInRangeProbe1Descriptor.getHTMLId; the probe-2 form below is returned by
	 * HumidityInRangeProbe2Descriptor.
	 */
	public static final String kHumidityInRangeProbe1 = "HumidityInRangeProbe1";
	/**
	 * Returned by HumidityOutOfRangeProbe1Descriptor.getHTMLId, and the probe-2 form by its own
	 * descriptor; only the final digit tells the two probes apart.
	 */
	public static final String kHumidityOutOfRangeProbe1 = "HumidityOutOfRangeProbe1";
	public static final String kTempInRangeProbe2 = "TempInRangeProbe2";
	public static final String kTempOutOfRangeProbe2 = "TempOutOfRangeProbe2";
	public static final String kHumidityInRangeProbe2 = "HumidityInRangeProbe2";
	public static final String kHumidityOutOfRangeProbe2 = "HumidityOutOfRangeProbe2";
	/**
	 * The contact ids come in fault and normal sets numbered from 1 to 4; ContactNormal4Descriptor
	 * returns kContactNormal4 from the normal set.
	 */
	public static final String kContactFault1 = "ContactFault1";
	public static final String kContactFault2 = "ContactFault2";
	public static final String kContactFault3 = "ContactFault3";
	public static final String kContactFault4 = "ContactFault4";
	public static final String kContactNormal1 = "ContactNormal1";
	public static final String kContactNormal2 = "ContactNormal2";
	public static final String kContactNormal3 = "ContactNormal3";
	public static final String kContactNormal4 = "ContactNormal4";
	/**
	 * Returned by EnvironmentCommunicationEstablishedDescriptor, while the next constant is
	 * returned by EnvironmentCommunicationLostDescriptor.
	 */
	public static final String kEnvironmentCommunicationEstablished = "EnvironmentCommunicationEstablished";
	public static final String kEnvironmentCommunicationLost = "EnvironmentCommunicationLost";
	
	//PP Events
	public static final String kMultipleCriticalEvent = "MultipleCriticalEvent";
	public static final String kMultipleCriticalEventResolved = "MultipleCriticalEventResolved";
	public static final String kSinglePowerFailed = "SinglePowerFailed";
	public static final String kSinglePowerRestored = "SinglePowerRestored";
	public static final String kTurnOffUpsStarting = "TurnOffUpsStarting";
	public static final String kPowerSourceTurnOffInitiated = "PowerSourceTurnOffInitiated";
	
	//NMC Events
	public static final String kAccountLockOut = "AccountLockOut";
}
