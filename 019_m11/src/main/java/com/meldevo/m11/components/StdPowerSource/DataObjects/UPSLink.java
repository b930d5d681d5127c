/*
 * Holds the string keys under which DataStore values are looked up; the data objects pass them to
 * readValue. Each key here is distinct, so each read names one stored value. The data objects
 * first read kUpsCommStatus and compare it, ignoring case, with UpsCommStatus.kCommEstablished,
 * and only then read their own key.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents the UPSLink properties.
 * 
 */

public class UPSLink
{
    /** UPSLink Properties. */
    public final static String kModel = "01";

    /**
     * SilconOutputStatus splits this value on ':' and parses the second part as an Integer; for
     * example "3:12" yields 12, while a value with no second part ends in a
     * CommunicationException.
     */
    public final static String kParallelUnitInfo = "08";

    /**
     * RequireLoadCapability parses characters 15 to 18 of this value as an Integer. RIMStatus maps
     * character 20 to 1 when it is Y in either case and to 0 otherwise, so that read needs at
     * least 21 characters.
     */
    public final static String kModuleCountAndStatus = "04";

    public final static String kTrip1Register = "27";

    public final static String kTripRegister = "38";

    public final static String kNumberOfBadBatts = "3C";

    public final static String kNumberOfBatts = "3E";

    public final static String kAcceptableLineQuality = "39";

    public final static String kInternalTemp = "43";

    public final static String kTransferCause = "47";

    /**
     * RelativeHumidity reads this key, not kRelativeHumidity, and parses the text before the first
     * comma as a Float, so "45.5,OK" gives 45.5.
     */
    public final static String kExtRelativeHumidity = "48";

    public final static String kAlarmRegister = "4A";

    public final static String kInputLineVoltage = "4C";

    public final static String kOutputLineVoltage = "4F";

    public final static String k3PhaseOutputLineLoad = "0B";

    public final static String kQRegister = "51";

    public final static String kExtAmbientTemp = "54";

    public final static String kFirmwareRevision = "56";

    public final static String kUpsId = "63";

    public final static String kBattCapacity = "66";

    public final static String kRelativeHumidity = "68";

    public final static String kRuntimeRemaining = "6A";

    public final static String kDateOfManufacture = "6D";

    /**
     * SerialNumber returns this value as read, without parsing.
     */
    public final static String kSerialNumber = "6E";

    public final static String kAmbientTemp = "74";

    public final static String kLastBattReplaced = "78";

    public final static String kStateRegister = "7E";

    public final static String kLowBatteryRuntime = "71";

    public final static String kAbnormalConditionRegister = "05";

    /** Additional UPSLink properties. */
    public final static String kDBStatusInquiry = "81E0";

    public final static String kDBStatusOfBatts = "81E1";

    public final static String kDBLoadAlarmThresh = "81E4";

    public final static String kDBRuntimeAlarmThresh = "81E5";

    public final static String kDBNumberOfBatts = "81E7";

    /** Properties kept in the data store */
    public final static String kUpsCommStatus = "UC";

    public final static String kShutdownInProgress = "SD";

    public final static String kTimeUntilShutdown = "ST";

    public final static String kEnvironmentCommunicationStatus = "MC";

    /** Properties for values stored in the contact fault register */
    public final static String kHiTempViolationProbe1 = "E0";

    public final static String kLowTempViolationProbe1 = "E1";

    public final static String kHiHumidityViolationProbe1 = "E2";

    public final static String kLowHumidityViolationProbe1 = "E3";

    public final static String kHiTempViolationProbe2 = "E4";

    public final static String kLowTempViolationProbe2 = "E5";

    public final static String kHiHumidityViolationProbe2 = "E6";

    public final static String kLowHumidityViolationProbe2 = "E7";

    public final static String kContactFault1 = "E8";

    public final static String kContactFault2 = "E9";

    public final static String kContactFault3 = "EA";

    public final static String kContactFault4 = "EB";

}
