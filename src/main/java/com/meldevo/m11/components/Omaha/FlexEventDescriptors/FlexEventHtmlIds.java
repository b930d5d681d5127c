/*
 * Holds only string constants, with no logic or state, that name each flex event's HTML resource
 * id. Some descriptors return these fields from getHTMLId, such as HumidityInRangeProbe1Descriptor
 * and EnvironmentCommunicationLostDescriptor, while others, such as ContactFault1Descriptor and
 * CommunicationLostOnBatteryDescriptor, return string literals with the same text. Editing a value
 * here therefore reaches only the descriptors that read the field. Each field is a static final
 * String set from a literal, so Java inlines it into the classes that use it, and they must be
 * recompiled to see a changed value.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

/**
 * HTML resource ids that the descriptors return from getHTMLId. Each value has the same text as
 * the entry of the same name in FlexEventNames.
 */
public class FlexEventHtmlIds {
    /**
     * The field name is shortened to Exceed, but the id string is "MaxInternalTempExceeded".
     */
    public static final String kMaxInternalTempExceed = "MaxInternalTempExceeded";
    
    public static final String kMaxInternalTempInRange = "MaxInternalTempInRange";

    public static final String kLowBattery = "LowBattery";

    public static final String kBatteryDischarged = "BatteryDischarged";

    public static final String kBatteryChargeInRange = "BatteryChargeInRange";

    public static final String kPowerFailed = "PowerFailed";

    public static final String kPowerRestored = "PowerRestored";

    public static final String kOverload = "Overload";

    public static final String kOverloadSolved = "OverloadSolved";

    public static final String kBypassEnabled = "BypassEnabled";

    public static final String kBypassManualEnabled = "BypassManualEnabled";

    public static final String kBypassDisabled = "BypassDisabled";

    public static final String kBypassContactorFailed = "BypassContactorFailed";

    public static final String kBypassContactorOk = "BypassContactorOk";

    public static final String kFaultBypassEnabled = "FaultBypassEnabled";

    /**
     * This value is split across two lines for width only, and its text is unchanged.
     */
    public static final String kCommunicationEstablished =
        "CommunicationEstablished";

    /**
     * EnvironmentCommunicationLostDescriptor returns kEnvironmentCommunicationLost rather than
     * this id, so the plain, net and environment communication-loss ids stay separate.
     */
    public static final String kCommunicationLost = "CommunicationLost";

    /**
     * CommunicationLostOnBatteryDescriptor returns the literal "CommunicationLostOnBattery" rather
     * than this field, so the two texts must be kept equal by hand.
     */
    public static final String kCommunicationLostOnBattery = "CommunicationLostOnBattery";

    public static final String kNetCommunicationLost = "NetCommunicationLost";

    public static final String kMinRedundancyLost = "MinRedundancyLost";

    public static final String kMinRedundancyRegained = "MinRedundancyRegained";

    public static final String kParallelRedundancyLost = "ParallelRedundancyLost";

    public static final String kParallelRedundancyRegained = "ParallelRedundancyRegained";

    public static final String kMinLoadCapabilityLost = "MinLoadCapabilityLost";

    public static final String kMinLoadCapabilityRegained = "MinLoadCapabilityRegained";

    public static final String kShutdownInProgress = "ShutdownInProgress";

    public static final String kShutdownStarting = "ShutdownStarting";

    public static final String kRunTimeExceeded = "RunTimeExceeded";

    public static final String kRunTimeWithinRange = "RunTimeWithinRange";

    public static final String kRunTimeRemaining = "RunTimeRemaining";

    /**
     * This table has no RunTimeRemainingThreshold entry, unlike FlexEventDescriptions.
     */
    public static final String kRunTimeRemainingCleared = "RunTimeRemainingCleared";

    /**
     * The probe 1 and probe 2 ids differ only in their trailing digit, and
     * HumidityInRangeProbe1Descriptor and HumidityInRangeProbe2Descriptor each read their own
     * field, so copying one probe's entry to the other needs that digit changed.
     */
    public static final String kTempInRangeProbe1 = "TempInRangeProbe1";
    
    public static final String kTempOutOfRangeProbe1 = "TempOutOfRangeProbe1";
    
    public static final String kHumidityInRangeProbe1 = 
        "HumidityInRangeProbe1";
    
    /**
     * HumidityOutOfRangeProbe1Descriptor returns this id, and it allows every action, unlike the
     * in-range descriptor for the same probe.
     */
    public static final String kHumidityOutOfRangeProbe1 = 
        "HumidityOutOfRangeProbe1";
    
    public static final String kTempInRangeProbe2 = "TempInRangeProbe2";
    
    public static final String kTempOutOfRangeProbe2 = "TempOutOfRangeProbe2";
    
    public static final String kHumidityInRangeProbe2 = 
        "HumidityInRangeProbe2";
    
    public static final String kHumidityOutOfRangeProbe2 = 
        "HumidityOutOfRangeProbe2";
    
    /**
     * The four contact fault descriptors return literals with this text rather than these fields,
     * so a changed value here does not change what they return.
     */
    public static final String kContactFault1 = "ContactFault1";
    
    public static final String kContactFault2 = "ContactFault2";
    
    public static final String kContactFault3 = "ContactFault3";
    
    public static final String kContactFault4 = "ContactFault4";
    
    /**
     * ContactNormal1Descriptor through ContactNormal3Descriptor also return literals, so only
     * kContactNormal4 among the contact normal ids is read by its descriptor.
     */
    public static final String kContactNormal1 = "ContactNormal1";
    
    public static final String kContactNormal2 = "ContactNormal2";
    
    public static final String kContactNormal3 = "ContactNormal3";
    
    /**
     * ContactNormal4Descriptor returns this id from getHTMLId.
     */
    public static final String kContactNormal4 = "ContactNormal4";
    
    /**
     * EnvironmentCommunicationEstablishedDescriptor returns this constant.
     */
    public static final String kEnvironmentCommunicationEstablished = 
        "EnvironmentCommunicationEstablished";
    
    /**
     * EnvironmentCommunicationLostDescriptor returns this constant.
     */
    public static final String kEnvironmentCommunicationLost = 
        "EnvironmentCommunicationLost";
    
    public static final String kMultipleCriticalEvent = "MultipleCriticalEvent";
    
    public static final String kCriticalEvent = "CriticalEvent";
    
    public static final String kMultipleCriticalEventResolved = 
        "MultipleCriticalEventResolved";

    public static final String kSinglePowerFailed = "SinglePowerFailed";
    
    public static final String kSinglePowerRestored = "SinglePowerRestored";
    
    public static final String kTurnOffUpsStarting = "TurnOffUpsStarting";

    /**
     * Every value in this table has the same text as its field name minus the k prefix, except
     * kMaxInternalTempExceed.
     */
    public static final String kPowerSourceTurnOffInitiated = "PowerSourceTurnOffInitiated";

    public static final String kShutdownCanceled = "ShutdownCanceled";

    public static final String kPowerModuleAdded = "PowerModuleAdded";

    public static final String kPowerModuleRemoved = "PowerModuleRemoved";

    public static final String kPowerModuleFailed = "PowerModuleFailed";

    public static final String kPowerModuleOk = "PowerModuleOk";

    public static final String kSmartBoostEnabled = "SmartBoostEnabled";

    /**
     * kSmartBoostEnabled and kSmartTrimEnabled have no matching disabled or cleared id in this
     * table, unlike paired entries such as kBypassEnabled and kBypassDisabled.
     */
    public static final String kSmartTrimEnabled = "SmartTrimEnabled";
}
