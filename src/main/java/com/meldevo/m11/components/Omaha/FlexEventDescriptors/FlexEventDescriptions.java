/*
 * Holds one public static final String per flexible event, each a fixed key for that event, with
 * no methods or state, so it is only ever read through its fields. Every value is its field name
 * without the leading k, except kMaxInternalTempExceed, whose value ends in "Exceeded". The same
 * strings appear as the literals that the descriptor classes pass to EventNameFormatter and
 * EventDescriptionFormatter, for example "ContactNormal4".
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

/**
 * Declares no constructor, so Java supplies a public no-argument one, but an instance holds
 * nothing; use the fields statically.
 */
public class FlexEventDescriptions {
    /**
     * The value is "MaxInternalTempExceeded", not the field name minus k, so code that derives a
     * key from the field name would not match this string.
     */
    public static final String kMaxInternalTempExceed = "MaxInternalTempExceeded";
    
    public static final String kMaxInternalTempInRange = "MaxInternalTempInRange";

    public static final String kLowBattery = "LowBattery";

    public static final String kBatteryDischarged = "BatteryDischarged";

    public static final String kBatteryChargeInRange = "BatteryChargeInRange";

    /**
     * Many keys come as a raise and clear pair, such as PowerFailed with PowerRestored, or
     * Overload with OverloadSolved.
     */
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

    public static final String kCommunicationEstablished = "CommunicationEstablished";

    public static final String kCommunicationLost = "CommunicationLost";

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

    public static final String kRunTimeRemainingCleared = "RunTimeRemainingCleared";

    /**
     * Only this class declares a key with this value; FlexEventNames has no field holding
     * "RunTimeRemainingThreshold".
     */
    public static final String kRunTimeRemainingThreshold = "RunTimeRemainingThreshold";
    
    /**
     * Probe keys end in the probe number, 1 or 2, and each probe has in-range and out-of-range
     * keys for temperature and humidity, eight keys in all.
     */
    public static final String kTempInRangeProbe1 = "TempInRangeProbe1";
    
    public static final String kTempOutOfRangeProbe1 = "TempOutOfRangeProbe1";
    
    public static final String kHumidityInRangeProbe1 = "HumidityInRangeProbe1";
    
    public static final String kHumidityOutOfRangeProbe1 = "HumidityOutOfRangeProbe1";
    
    public static final String kTempInRangeProbe2 = "TempInRangeProbe2";
    
    public static final String kTempOutOfRangeProbe2 = "TempOutOfRangeProbe2";
    
    public static final String kHumidityInRangeProbe2 = "HumidityInRangeProbe2";
    
    public static final String kHumidityOutOfRangeProbe2 = "HumidityOutOfRangeProbe2";
    
    /**
     * Contact keys run from 1 to 4, with one fault key and one normal key for each contact;
     * "ContactNormal4" is the same literal that ContactNormal4Descriptor passes to its formatters.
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
     * The declaration is split over two lines only for width; the value is the single literal on
     * the next line.
     */
    public static final String kEnvironmentCommunicationEstablished = 
        "EnvironmentCommunicationEstablished";
    
    public static final String kEnvironmentCommunicationLost = 
        "EnvironmentCommunicationLost";
    
    public static final String kMultipleCriticalEvent = "MultipleCriticalEvent";
    
    public static final String kCriticalEvent = "CriticalEvent";
    
    public static final String kMultipleCriticalEventResolved = "MultipleCriticalEventResolved";
    
    public static final String kSinglePowerFailed = "SinglePowerFailed";
    
    public static final String kSinglePowerRestored = "SinglePowerRestored";
    
    public static final String kTurnOffUpsStarting = "TurnOffUpsStarting";

    /**
     * This is the last key here, while FlexEventNames goes on past this value with seven more
     * keys.
     */
    public static final String kPowerSourceTurnOffInitiated = "PowerSourceTurnOffInitiated";
}
