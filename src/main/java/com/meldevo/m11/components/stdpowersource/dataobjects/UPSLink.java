package com.meldevo.m11.components.stdpowersource.dataobjects;

import org.apache.log4j.Logger;

/** 
 * Class to house the new keys for UPS data.
 */
public class UPSLink {
    private static final Logger logger = Logger.getLogger( UPSLink.class );

    // UPS Data
    public static final String MODEL_NAME                    = "01";
    /**
     * Keys are store identifiers, not values. Several are written as hex-like text and must match
     * the identifiers the store uses.
     */
    public static final String kModuleCountAndStatus         = "04";
    public static final String kAbnormalConditionRegister    = "05";
    public static final String kParallelUnitInfo             = "08";
    public static final String k3PhaseOutputLineLoad         = "0B";
    public static final String kUpsFamilySpecificFaultRegister= "18";    
    public static final String kTrip1Register                = "27";
    public static final String kTripRegister                 = "38";
    public static final String kAcceptableLineQuality        = "39";
    public static final String kNumberOfBadBatts             = "3C";
    public static final String kNumberOfBatts                = "3E";
    public static final String kInternalTemp                 = "43";
    public static final String kTransferCause                = "47";
    public static final String kExtRelativeHumidity          = "48";
    public static final String kAlarmRegister                = "4A";
    public static final String kInputLineVoltage             = "4C";
    public static final String kOutputLineVoltage            = "4F";
    public static final String kQRegister                    = "51";
    public static final String kExtAmbientTemp               = "54";
    public static final String kFirmwareRevision             = "62";
    public static final String kUpsId                        = "63";
    public static final String kBattCapacity                 = "66";
    public static final String kRelativeHumidity             = "68";
    public static final String kRuntimeRemaining             = "6A";
    public static final String kDateOfManufacture            = "6D";
    public static final String kSerialNumber                 = "6E";
    public static final String kLowBatteryRuntime            = "71";
    public static final String kAmbientTemp                  = "74";
    public static final String kMeasureUpsFirmwareRevision   = "76";
    public static final String kLastBattReplaced             = "78";
    public static final String kStateRegister                = "7E";
    /**
     * Four-character keys share the namespace with the two-character ones, so new keys must not
     * collide with existing entries.
     */
    public static final String kDBStatusInquiry              = "81E0";
    public static final String kDBStatusOfBatts              = "81E1";
    public static final String kDBLoadAlarmThresh            = "81E4";
    public static final String kDBRuntimeAlarmThresh         = "81E5";
    public static final String kDBNumberOfBatts              = "81E7";

    // Communication and outlet group data
    public static final String kUpsCommStatus                = "UC";
    public static final String kShutdownInProgress           = "SD";
    public static final String kTimeUntilShutdown            = "ST";
    public static final String OUTLET_GROUP_NAME             = "SN";           // Name of the output group.
    public static final String OUTLET_GROUP_STATE            = "SG";           // State of the output group.
    
    // Environment related
    public static final String kEnvironmentCommunicationStatus = "MC";
    public static final String kHiTempViolationProbe1         = "E0";    
    public static final String kLowTempViolationProbe1        = "E1";
    public static final String kHiHumidityViolationProbe1     = "E2";
    public static final String kLowHumidityViolationProbe1    = "E3";
    public static final String kHiTempViolationProbe2         = "E4";
    public static final String kLowTempViolationProbe2        = "E5";
    public static final String kHiHumidityViolationProbe2     = "E6";
    public static final String kLowHumidityViolationProbe2    = "E7";
    public static final String kContactFault1                 = "E8";
    public static final String kContactFault2                 = "E9";
    public static final String kContactFault3                 = "EA";
    public static final String kContactFault4                 = "EB";
    
    // Variables
    public static final String kMd5HashKeyName         = "MD";
    /**
     * The full form includes the "=" separator for matching a name=value pair; keep it in step
     * with kMd5HashKeyName.
     */
    public static final String kMd5HashFullKeyName     = "MD=";
    public static final String kParameterDelimiter   = ",";
    /**
     * Same text as kAdapterVersion, so both constants name the same store entry.
     */
    public static final String kFirmwareVersion        = "MV";

    // Challenge
    public static final String kChallengeString        = "CS";
    
    // Control Pages
    public static final String kAdapterControlPageUrl = "/macontrol.htm";
    public static final String CHALLENGE_TOKEN        = "CI";
    public static final String CHALLENGE_IN_USE       = "1"; 
    public static final String kAdapterControlPath    = "/Forms/macontrol1";
    /**
     * Form field prefixes end in "=" so that the value can be appended directly when building a
     * form body.
     */
    public static final String CLIENT_CONTROL         = "macontrol1_config_client_1=";
    public static final String REGISTER_SOG_CONTROL   = "macontrol1_client_registersog=";
    public static final String UNREGISTER_SOG_CONTROL = "macontrol1_client_unregistersog=";
    public static final String TURN_OFF_UPS_CONTROL   = "macontrol1_control_shutdown_1=";
    public static final String TURN_OFF_OUTLET_CONTROL= "macontrol1_control_shutdowngroup=";
    public static final String OUTLET_SHUTDOWN_DELAY_CONTROL= "macontrol1_maxctrl_shutdowngroup=";
    public static final String UPS_SHUTDOWN_DELAY_CONTROL = "macontrol1_maxctrl_shutdown_1=";

    // Status Pages
    public static final String kAdapterStatusPage     = "mastatus";
    public static final String kAdapterStatusPageUrl  = "/mastatus.htm";
    
    public static final String kUptimeKeyName         = "SU";
    public static final String kRebootKeyName         = "SR";
    public static final String kShutdownDelay         = "SM";
    public static final String kAdapterIpAddress      = "PC";
    public static final String kTargetAddress         = "TA";
    public static final String kAdapterConfigPageUrl  = "/maconfig.htm";
    
    // M11
    public static final String kListOfDependentDevices = "CL";
    /**
     * Same text as kParameterDelimiter; changing one does not change the other.
     */
    public static final String kDependentDevicesSeparator = ",";

    /**
     * Return the version of the adapters firmware.
     */
    public static final String kAdapterVersion      = "MV"; 

    public static final String kAdapterPort = "PT";
    

    /**
     * Takes an input integer and returns the key for the output group
     * with exactly that number.
     * 
     * @param groupNumber   The number of the output group.
     * @return      Return an output group specific variable key.
     */
    public static String getOutletTurnOffDelayKey( Integer groupNumber ) {
        // The group number is appended in decimal without padding, so group 3 gives "SM3" and
        // group 12 gives "SM12". A null group gives the bare "SM".
        String key = kShutdownDelay;
        if( groupNumber != null ) {
            // Math.abs maps -3 and 3 to the same key. Integer.MIN_VALUE stays negative, because
            // its absolute value overflows.
            key += Math.abs( groupNumber.intValue() );
        }
        return key;
    }
    
    /**
     * Takes an input integer and returns the key for the output group
     * with exactly that number indicating if a turn off is pending
     * 
     * @param groupNumber   The number of the output group.
     * @return      Return an output group specific variable key.
     */
    public static String getOutletTurnOffPendingKey( Integer groupNumber ) {
        // Group 2 gives "SD2"; a null group gives the bare "SD".
        String key = kShutdownInProgress;
        if( groupNumber != null ) {
            key += Math.abs( groupNumber.intValue() );
        }
        return key;
    }    
    
    /**
     * Takes an input integer and returns the key for the output group
     * with exactly that number time until shutdown
     * 
     * @param groupNumber   The number of the output group.
     * @return      Return an output group specific variable key.
     */
    public static String getOutletTimeUntilTurnOffKey( Integer groupNumber ) {
        // Group 2 gives "ST2"; a null group gives the bare "ST".
        String key = kTimeUntilShutdown;
        if( groupNumber != null ) {
            key += Math.abs( groupNumber.intValue() );
        }
        return key;
    } 
        
    /**
     * Takes an input integer and returns the name key for the output group
     * with exactly that number.
     * 
     * @param groupNumber   The number of the group you want the group name
     *          of.
     * @return      The modified kOutletGroupName with the group number
     *          suffixed.
     */
    public static String getOutletGroupNameKey( int groupNumber ) {
        // Takes a primitive int, so there is no unsuffixed form; group 1 gives "SN1".
        return OUTLET_GROUP_NAME + Math.abs( groupNumber );
    }
    
    /**
     * Takes an input integer and returns the key for the output group
     * with exactly that number.
     * 
     * @param number    The number of the group state you want.
     * @return      The modified kOutletGroupState with the group number
     *          suffixed.
     */
    public static String getOutletGroupStateKey( int number ) {
    	// Group 1 gives "SG1"; a negative number maps to the same key as its absolute value.
    	return OUTLET_GROUP_STATE + Math.abs( number );
    }
}
