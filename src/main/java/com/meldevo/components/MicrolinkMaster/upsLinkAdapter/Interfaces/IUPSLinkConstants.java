package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces;

/**
 * 
 * These constants are specific to communicating to a UPS. Communication Techniques may 
 * have specific constants for certain commands.
 *
 * Linear Controls will specify their values from 2 or greater.  In some
 * cases a value may have multiple parameters that are being changed as
 * part of the same command such as a high and low setting of an alarm
 * which are parameters 7 and 9 of the same command.  9 is being used for the
 * value as the highest would be returned.
 * 
 */
public interface IUPSLinkConstants
{
    public static final String USB_COUGAR_CLASSIFICATION = "USBCougar";
    public static final String USB_MEDIUM_CLASSIFICATION = "USBMedium";
    public static final String USB_35G_4G_CLASSIFICATION = "USB3.5-4G";
    public static final String USB_35G_4G_CLASSIFICATIONXL = "USB3.5-4GXL";
    public static final String SERIAL_COUGAR_CLASSIFICATION = "SerialCougar";
    public static final String SERIAL_MEDIUM_CLASSIFICATION = "SerialMedium";
    public static final String SERIAL_35G_4G_CLASSIFICATION = "Serial3.5-4G";
    public static final String SERIAL_35G_4G_CLASSIFICATIONXL = "Serial3.5-4GXL";
    public static final String SERIAL_ONLINE_CLASSIFICATION = "SerialOnline";
    public static final String SERIAL_ONLINE_CLASSIFICATIONXL = "SerialOnlineXL";
    public static final String USB_BACKUPS_CLASSIFICATION = "USBBackUPS";

    /**
     * Reply string meaning a command succeeded.
     */
    public static final String COMMAND_SUCCESS = "OK";
    
    /**
     * Values for on_battery parameter in the UPS status bitstring.
     * The RTC bit indicates that the system was started by
     * the Real-Time clock, or by means other than the programmed
     * start-on-utility-return command.
     */
    public static final int UPS_STATUS_RTC = 0;
    /**
     * UPS_STATUS_RTC and UPS_STATUS_ON_BATTERY are positions in the status bitstring, not masks.
     */
    public static final int UPS_STATUS_ON_BATTERY = 4;

    /**
     * This is for linear Control on-battery test selector values
     */
    public static final int NO_TEST = 0;
    public static final int BATTERY_SELF_TEST = 1;
    public static final int RUNTIME_CALIBRATION = 2;
    public static final int ABORT_TEST = 3;

    /**
     * Values for results of last on-battery self-test
     */
    public static final int DONE_PASSED = 1;
    public static final int DONE_WARNING = 2;
    public static final int DONE_ERROR = 3;
    public static final int ABORTED = 4;
    public static final int IN_PROGRESS = 5;
    public static final int NO_TEST_INITIATED = 6;
    /* Testing Pull Around Firmware */
	public static final int FAKE_REFUSED = 7;

    /**
     * Indicator for cause of the last reset.
     */
    public static final int NO_TRANSFERS = 0;
    public static final int LOW_LINE = 1;
    public static final int HIGH_LINE = 2;
    public static final int RATE_OF_CHANGE = 3;
    public static final int TURBO_TRIP = 4;
	public static final int TEST_COMMANDED = 5;
	/**
	 * The codes jump from 5 to 10 here, so 6 to 9 are unassigned.
	 */
	public static final int ACCESSORIES_SHUTDOWN = 10;
	public static final int TEST_COMMANDED_UI = 11;
	public static final int TEST_COMMANDED_UPS = 12;
	public static final int TEST_COMMANDED_SCHEDULED = 13;
    
    /**
     * Indicator for voltage and frequency sensitivity
     */
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
    public static final int AUTO = 3;
    
    /**
     * Indicator for which line the UPS is performing Battery test on.
     */
    public static final int ON_INVERTER = 0;
    public static final int ON_BYPASS = 1;
    
    /**
     * NO_GROUP is a String, unlike the int codes around it.
     */
    public static final String NO_GROUP = "4";

    /**
     * Indicator for Firmware Upgrade. MicroTek-SSr requires the UPS to be in
     * UPSLINK_DISABLED mode for successful firmware upgrading.
     */
	public static final int UPSLINK_DISABLED = 1;
	public static final int UPSLINK_ENABLED = 2;
    
    // This is a "magic" number which the agent cannot handle
    // with UPS:
    // MgmtUpsAlternatePowerDelay.60s = 0xffff,
    // MgmtUpsSleepingUntilPowerReturn.60s=0x00ff
    // (these 2 variables are concatenated into one int)
    // We want the countdown commands to appear to be not running
    // since it is the same thing as not delaying.
    public static final Integer STAY_OFF_NOT_IN_PROGRESS = 0xffffff;
    /**
     * Countdown sentinel, the 0xffff half on its own.
     */
    public static final Integer COUNTDOWN_NOT_IN_PROGRESS = 0xffff;
	/**
	 * DELAY_IN_PROGRESS is a String, so compare it with equals, not ==.
	 */
	public static final String DELAY_IN_PROGRESS = "-1";

	/**
	 * For retrieving the UPS on-line state:
	 * bit 4 in UPS status indicates whether it's on-line (1) or off-line (0)
	 */
	public static final int ONLINE = 8;

	//keys are found in SmartUPS3.ser and match defaultMask constants in SmartUPSProductComponent.java
    public static final int TRIM = 10;
    public static final int BOOST = 12;

	// To extract the firmware revision number from the Backups' FW version string.
	public static final String REGEX_BACKUPS_FW = "^\\d+[.].*$";
	public static final String BACKUPS = "BACK-UPS";
		
	//Separator of main Backup UPS FW and USB FW of Backup UPS Pro
	public static final String UPS_FW_SEPARATOR = "FW:";
	/**
	 * USB_FW_SEPARATOR contains "FW:", so look for it before UPS_FW_SEPARATOR when splitting.
	 */
	public static final String USB_FW_SEPARATOR = "USB FW:";
}
