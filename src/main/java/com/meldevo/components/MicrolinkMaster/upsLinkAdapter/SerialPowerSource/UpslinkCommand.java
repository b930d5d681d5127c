package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

public class UpslinkCommand
{
    public static final String AVAILABLE_COMMANDS_STR = "a";
    public static final String SERIALNUMBER_STR = "n";
    public static final String FWVERSION_STR = "b";
    public static final String MODEL_STR = "\u0001";
    public static final String NAME_STR = "c";
    public static final String LOW_RUNTIME_WARNING = "q";
    public static final String RUNTIME_REMAINING = "j";
    public static final String BATTERY_TEMPERATURE = "C";
    public static final String VOLTAGE_DC = "B";
    public static final String INPUT_FREQUENCY = "F";
    public static final String INPUT_VOLTAGE_AC = "L";
    public static final String OUTPUT_HI_VOLTAGE_XFER = "u";
    public static final String OUTPUT_LOW_VOLTAGE_XFER = "l";
    public static final String OUTPUT_FREQUENCY = "F";
    public static final String OUTPUT_VOLTAGE_AC = "O";
    public static final String APPARENT_POWER_PCT = "\\";
    public static final String PERCENT_LOAD = "P";
    public static final String OUTPUT_CURRENT_AC = "/";
    public static final String RETURN_CAPACITY = "e";
    public static final String MOG_STAY_OFF_DELAY_SETTING = "r";
    public static final String MANUFACTURER_DATE = "m";
    public static final String INSTALL_DATE = "x";
    public static final String OUTPUT_APC_SHUTDOWN_DELAY = "p";
    public static final String UPS_STATUS = "Q";

     // Q query reply bit constants
    public static final int Q_RTC_RUNNING_BIT = 0;
    public static final int Q_ONLINE_BIT = 3;
    public static final int Q_ON_BATTERY_BIT = 4;

    // Q query reply hardcoded values
    public static final String Q_UPS_STATUS_ONLINE_HEX = "08";
    public static final String Q_UPS_STATUS_ON_BATTERY_HEX = "10";

	public static final String TRIP_REGISTER = "8";
	public static final String TRIP1_REGISTER = "'";
	public static final String DBL_BYTE_QUERY_PREFIX_BYTE = "\u009f";
	public static final String DBL_BYTE_WARNING_STATUS_QUERY_BYTE = "\u00d9";
	public static final String ABNORMAL_CONDITION_REGISTER = "\u0005";
	public static final String FAN_FAILURE = "'";
	public static final String RUNTIME_CALIBRATION_COMMAND = "D";
	public static final String OUTPUT_IN_BYPASS = "^";
	public static final String BATTERY_TEST_INTERVAL = "E";
	public static final String USER_INTERFACE_COMMAND = "A";
	public static final String INPUT_STATUS_ACCEPTABLE_LINE_QUALITY = "9";
	public static final String INPUT_STATUS_UNACCEPTABLE = "00";
	public static final String INPUT_STATUS_ACCEPTABLE = "FF";
	public static final String SENSITIVITY_SETTING = "s";
	public static final String VOLTAGE_AC_SETTING = "o";
	public static final String STATE_BYPASS = "~";
	public static final String STATE_BYPASS_DEFAULT = "00";
	public static final String BATTERY_TEST_RESULT = "X";
	public static final String REPLACE_BATTERY_TEST_COMMAND = "W";
	public static final String UPS_STATUS_CHANGE_CAUSE = "G";
	public static final String BATTERY_CAPACITY = "f";
	public static final String LEGACY_FW_VERSION = "V";
	public static final String TURN_ON_DELAY = "r";
	public static final String STAY_OFF_DELAY_COUNTDOWN = "@";
	public static final String USER_INTERFACE_SETTING = "k";
	public static final String OUTLET_COMMAND_TURNOFF_AFTER_DELAY = "K";
	public static final String OUTLET_COMMAND_SHUTDOWN_UPS_ON_BATTERY = "S";
	public static final String NUM_OF_EXTERNAL_BATTERY_PACK = ">";
	public static final String ctrlz = "\u001a";

	public static final String HIGH_INPUT_VOLTAGE = "H";
	public static final String LOW_INPUT_VOLTAGE = "L";
	public static final String DISTORTED_INPUT = "R";
	public static final String RAPID_CHANGE_INPUT_VOLTAGE = "T";
	public static final String AUTOMATIC_TEST = "S";
	public static final String PROTOCOL_COMMAND = "K";
}
