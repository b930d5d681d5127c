/*
 * Collects, as string constants, the fully qualified IDs of UPS data items, written as hex
 * segments joined by colons and dots. Every ID starts with 02:04 except the two under 01:01. In
 * the family blocks the third segment is the family, such as 05 for battery or 3E for MOG, and the
 * item ID follows it. Some IDs carry extra segments or a bracketed part, as FW_VERSION does, so
 * the number of segments varies from one ID to another.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.utils;

/**
 * This class centralizes the fully qualified UIDs of the
 * UPS component data items.
 *
 */
public final class FQUID
{

    //
    // Data items directly under sub-family 04.
    // sub-family 04 ID 82
    public static final String UPS_NAME = "02:04.82";
    //sub-family 04 ID B5
    public static final String OUTLET_COMMAND = "02:04.B5";
    // sub-family 04 ID 34
    public static final String BATTERY_SYSTEM_ERROR = "02:04.34";
    // sub-family 04 ID 38
    public static final String GENERAL_ERROR = "02:04.38";
    // sub-family 04 ID 36
    public static final String POWER_SYSTEM_ERROR = "02:04.36";
    // sub-family 04 ID 14
    public static final String UPS_COMMAND = "02:04.14";
    // sub-family 04 ID 0A
    public static final String UPS_STATUS = "02:04.0A";
    // sub-family 04 ID 0B
    public static final String UPS_STATUS_CHANGE_CAUSE = "02:04.0B";

    //
    // Common data items
    // sub-family 01 ID 01
    public static final String LEGACY_FW_VERSION = "01:01:01";
    // sub-family 01 ID 02
    public static final String SUPPORTED_COMMANDS = "01:01:02";

    //
    // Family 09 (UPS Identifier)
    // ID 09.03.10[00]
    public static final String FW_VERSION = "02:04.09.03:10[00].02:4A";
    // ID 09.40
    public static final String SERIAL_NUMBER = "02:04.09.40";
    // ID 09.44
    public static final String MODEL_STR = "02:04.09.44";
    // ID 09.19
    public static final String MANUFACTURER_DATE = "02:04.09.19";
    // ID 09.42
    public static final String SKU = "02:04.09.42";

    //
    // Family 05 (Battery)
    public static final String LOW_RUNTIME_WARNING = "02:04.05.31";
    /**
     * The two remaining-runtime items are distinct IDs in the same battery family, 24 and 9F, so
     * each must be read through its own constant.
     */
    public static final String RUNTIME_REMAINING = "02:04.05.24";
    public static final String RUNTIME_REMAINING_4B = "02:04.05.9F";
    public static final String BATTERY_TEMPERATURE = "02:04.05.22";
    public static final String VOLTAGE_DC = "02:04.05.21";
    public static final String INSTALL_DATE = "02:04.05.48";
    public static final String BATTERY_CAPACITY = "02:04.05.20";
    /**
     * This ID runs on past item 2A with a further 03:33, so it has more segments than its
     * neighbours.
     */
    public static final String NUM_OF_BATTERY_PACK = "02:04.05.2A.03:33";
    public static final String BATTERY_TEST_INTERVAL_SETTING = "02:04.05.18";
    /**
     * Command and status items sit on adjacent IDs: 10 with 11 for the battery test, and 12 with
     * 13 for runtime calibration.
     */
    public static final String REPLACE_BATTERY_TEST_COMMAND = "02:04.05.10";
    public static final String REPLACE_BATTERY_TEST_STATUS = "02:04.05.11";
    public static final String RUNTIME_CALIBRATION_COMMAND = "02:04.05.12";
    public static final String RUNTIME_CALIBRATION_STATUS = "02:04.05.13";

    //
    // Family 06 (Input Power)
    public static final String INPUT_FREQUENCY = "02:04.06.27";
    /**
     * Input and output voltage both use item 25, and both frequencies use 27. Only the family
     * segment, 06 or 07, keeps them apart.
     */
    public static final String INPUT_VOLTAGE_AC = "02:04.06.25";
    public static final String INPUT_STATUS = "02:04.06.16";

    //
    // Family 07 (Output Power)
    public static final String OUTPUT_HI_VOLTAGE_XFER = "02:04.07.0D";
    public static final String OUTPUT_LOW_VOLTAGE_XFER = "02:04.07.0E";
    public static final String OUTPUT_FREQUENCY = "02:04.07.27";
    public static final String OUTPUT_VOLTAGE_AC = "02:04.07.25";
    public static final String APPARENT_POWER_PCT = "02:04.07.49";
    public static final String REAL_POWER_PCT = "02:04.07.28";
    public static final String OUTPUT_CURRENT_AC = "02:04.07.26";
    /**
     * Here the item part is 03:25, joined by a colon, rather than a single ID.
     */
    public static final String SENSITIVITY_SETTING  = "02:04.07.03:25";
    public static final String VOLTAGE_AC_SETTING = "02:04.07.2C";

    //
    // Family 0A (Bypass Power)
    public static final String BYPASS_HI_VOLTAGE_XFER = "02:04.0A.0D";
    public static final String BYPASS_LOW_VOLTAGE_XFER = "02:04.0A.0E";

    //
    // Family 3E (MOG)
    public static final String MOG_NAME = "02:04.3E.82";
    /**
     * Item 82 is the same ID as UPS_NAME, but under family 3E.
     */
    public static final String MOG_MIN_RETURN_RUNTIME = "02:04.3E.30";
    /**
     * Each delay comes as a setting and a countdown with unrelated IDs; turn-on, for example, is
     * B9 and AD.
     */
    public static final String MOG_TURN_OFF_DELAY_SETTING = "02:04.3E.B8";
    public static final String MOG_TURN_OFF_DELAY_COUNTDOWN = "02:04.3E.2D";
    public static final String MOG_STAY_OFF_DELAY_SETTING = "02:04.3E.B7";
    public static final String MOG_STAY_OFF_DELAY_COUNTDOWN = "02:04.3E.2E";
    public static final String MOG_TURN_ON_DELAY_SETTING = "02:04.3E.B9";
    public static final String MOG_TURN_ON_DELAY_COUNTDOWN = "02:04.3E.AD";
    public static final String MOG_OUTLET_STATUS = "02:04.3E.B6";

    //
    // User Interface Controller
    // 
    public static final String USER_INTERFACE_COMMAND_BF = "02:04.0B.3B";
    public static final String USER_INTERFACE_SETTING_BF = "02:04.0B.3A";
    public static final String USER_INTERFACE_STATUS_BF = "02:04.0B.3F";
}
