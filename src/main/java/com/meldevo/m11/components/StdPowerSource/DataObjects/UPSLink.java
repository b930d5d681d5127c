/*
 * Holds string codes for UPS enquiries as public static final constants, with no methods or state,
 * so other classes can refer to a code by name instead of repeating the literal. The codes fall
 * into three groups: two-character enquiry codes, four-character database enquiry codes, and a
 * last group of two-letter mnemonics and probe and contact alarm codes. Every value in the class
 * is distinct. Letters in the codes are upper case, and String.equals is case-sensitive, so a
 * lower-case code would not match them.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

public class UPSLink {
    
    //
    // UPSLink Enquiries
    //
    public static final String kModel                     = "01";
    /**
     * Single enquiry codes are two characters each and are not kept in numeric order;
     * kParallelUnitInfo ("08") comes before kModuleCountAndStatus ("04"), so their order here says
     * nothing about the codes.
     */
    public static final String kParallelUnitInfo          = "08";
    public static final String kModuleCountAndStatus      = "04";
    public static final String kTrip1Register             = "27";
    public static final String kTripRegister              = "38";
    public static final String kNumberOfBadBatts          = "3C";
    public static final String kNumberOfBatts             = "3E";
    public static final String kAcceptableLineQuality     = "39";
    public static final String kInternalTemp              = "43";
    public static final String kTransferCause             = "47";
    public static final String kExtRelativeHumidity       = "48";
    public static final String kAlarmRegister             = "4A";
    public static final String kInputLineVoltage          = "4C";
    public static final String kOutputLineVoltage         = "4F";
    public static final String k3PhaseOutputLineLoad      = "0B";
    public static final String kQRegister                 = "51";
    public static final String kExtAmbientTemp            = "54";
    public static final String kFirmwareRevision          = "62";
    public static final String kUpsId                     = "63";
    public static final String kBattCapacity              = "66";
    public static final String kRelativeHumidity          = "68";
    public static final String kRuntimeRemaining          = "6A";
    public static final String kDateOfManufacture         = "6D";
    public static final String kSerialNumber              = "6E";
    public static final String kAmbientTemp               = "74";
    public static final String kMeasureUpsFirmwareRevision= "76";
    public static final String kLastBattReplaced          = "78";
    public static final String kStateRegister             = "7E";
    public static final String kLowBatteryRuntime         = "71";
    public static final String kAbnormalConditionRegister = "05";
    public static final String kUpsFamilySpecificFaultRegister = "18";
    
    //
    // UPSLink Database Enquiries
    //
    public static final String kDBStatusInquiry           = "81E0";
    /**
     * Database enquiry codes are four characters, all start with "81E", and differ only in the
     * last character.
     */
    public static final String kDBStatusOfBatts           = "81E1";
    public static final String kDBLoadAlarmThresh         = "81E4";
    public static final String kDBRuntimeAlarmThresh      = "81E5";
    public static final String kDBNumberOfBatts           = "81E7";
    
    //
    // Communication status, shutdown and environment probe alarms
    //
    public static final String kUpsCommStatus              = "UC";
    public static final String kShutdownInProgress         = "SD";
    public static final String kTimeUntilShutdown          = "ST";
    public static final String kEnvironmentCommunicationStatus = "MC";
    /**
     * Probe 1 uses E0 to E3 and probe 2 uses E4 to E7, each in the same order: high temperature,
     * low temperature, high humidity, low humidity; contact faults 1 to 4 follow as E8 to EB.
     */
    public static final String kHiTempViolationProbe1      = "E0";
    public static final String kLowTempViolationProbe1     = "E1";
    public static final String kHiHumidityViolationProbe1  = "E2";
    public static final String kLowHumidityViolationProbe1 = "E3";
    public static final String kHiTempViolationProbe2      = "E4";
    public static final String kLowTempViolationProbe2     = "E5";
    public static final String kHiHumidityViolationProbe2  = "E6";
    public static final String kLowHumidityViolationProbe2 = "E7";
    public static final String kContactFault1              = "E8";
    public static final String kContactFault2              = "E9";
    public static final String kContactFault3              = "EA";
    public static final String kContactFault4              = "EB";
}
