package com.meldevo.interfaces;

/**
 * Interface to hold MicroLink schema paths, usage ids, limits and bitfield values.
 */
public interface IMicroLinkConstants {

   // XPATH statements for device schema key mapping.

   static final String kXPATHSwitchedOutlets                   =   "//collection[@name='SwitchedOutletGroup']/fqun";
   /**
    * Fields in an interface are implicitly public, static and final, so every constant here is a
    * compile-time constant shared by all implementors.
    */
   static final String kXPATHUnswitchedOutlet                  =   "//collection[@name='UnswitchedOutletGroup']/fqun";
   /**
    * %d is filled in with String.format; an XPath positional predicate counts from 1, so the first
    * switched outlet group is index 1, not 0.
    */
   static final String kXPATHSpecificSwitchedOutlet            =   "//collection[@name='SwitchedOutletGroup'][%d]/fqun";
   static final String kXPATHUpsCommand                        =   "//collection[@name='UPSSystem']/usage[@name='UPSCommand_BF']/fqun";
   static final String kXPATHOutletCommand                     =   "//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun";
   static final String kXPATHUserInterfaceCommand              =   "//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceCommand_BF']/fqun";
   static final String kXPATHUserInterfaceSetting              =   "//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun";
   static final String kXPATHMinimumReturnRuntime              =   "//usage[@name='MinimumReturnRuntimeSetting']/fqun";
   /**
    * This matches the index attribute, not the position, so '0' here is the first group even
    * though positional predicates start at 1.
    */
   static final String kXPATHFirstSOGMinimumReturnRuntime      =   "//collection[@name='SwitchedOutletGroup' and @index='0']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
   static final String kXPATHMOGMinimumReturnRuntime           =   "//collection[@name='UnswitchedOutletGroup']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
   static final String kXPATHUpsName                           =   "//collection[@name='UPSSystem']/usage[@name='Name_STR']/fqun";
   static final String kXPATHFWVersion                         =   "//collection[@name='UPSSystem']/collection[@name='ManufacturerData']//usage[@name='FWVersion_STR']/fqun";
   static final String kXPATHVoltageACSetting                  =   "//collection[@name='OutputSystem']/usage[@name='VoltageACSetting_BF']/fqun";
   /**
    * The double slash matches the usage at any depth under BatterySystem, so a device with several
    * battery strings can return more than one node.
    */
   static final String kXPATHBatteryLifeTimeStatusUsage        =   "//collection[@name='BatterySystem']//usage[@name='LifeTimeStatus_BF']/fqun";
   static final String kXPATHBatteryEventCounterUsage          =   "//collection[@name='BatterySystem']//usage[@name='EventCounter']/fqun";
   static final String kXPATHBatteryTotalTimeUsage             =   "//collection[@name='BatterySystem']//usage[@name='TotalTime_4B']/fqun";
   static final String kXPATHBatteryAlarmNotificationUsage     =   "//collection[@name='BatterySystem']//usage[@name='AlarmNotificationSetting_D_EN']/fqun";
   static final String kXPATHBatteryAlarmReminderIntervalUsage =   "//collection[@name='BatterySystem']//usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun";

   static final String kXPATHMultipleBatteryUsage              =   "//collection[@name='BatteryString']/fqun";
   static final String kXPATHBatteryDeprecatedEditableExternalUsage =   "//collection[@name='BatterySystem']//usage[@name='ExternalBatteryPackQtySetting']/fqun";
   /**
    * starts-with also matches the editable ExternalBatteryPackQtySetting usage, so this selects a
    * superset of kXPATHBatteryDeprecatedEditableExternalUsage.
    */
   static final String kXPATHBatteryDeprecatedExternalUsage    =   "//collection[@name='BatterySystem']//usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun";
   static final String kXPATHBatteryDeprecatedEditableInternalUsage =   "//collection[@name='BatterySystem']//usage[@name='InternalBatteryPackQtySetting']/fqun";
   /**
    * starts-with also matches InternalBatteryPackQtySetting, so this includes the editable usage
    * as well as the read-only one.
    */
   static final String kXPATHBatteryDeprecatedInternalUsage    =   "//collection[@name='BatterySystem']//usage[starts-with(@name,'InternalBatteryPackQty')]/fqun";

   static final String kXPATHBatteryEditableExternalUsage      =   "//collection[@name='ExternalBattery']//usage[@name='BatteryPackQtySetting']/fqun";
   /**
    * Matches both BatteryPackQty and BatteryPackQtySetting under ExternalBattery.
    */
   static final String kXPATHBatteryExternalUsage              =   "//collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
   static final String kXPATHBatteryEditableInternalUsage      =   "//collection[@name='InternalBattery']//usage[@name='BatteryPackQtySetting']/fqun";
   /**
    * Matches both BatteryPackQty and BatteryPackQtySetting under InternalBattery.
    */
   static final String kXPATHBatteryInternalUsage              =   "//collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
   static final String kXPATHBatteryInternalSKUUsage           =   "//collection[@name='InternalBattery']//usage[@name='SKU_STR']/fqun";
   static final String kXPATHBatteryExternalSKUUsage           =   "//collection[@name='ExternalBattery']//usage[@name='SKU_STR']/fqun";
   /**
    * The descendant axis also finds the SKU inside InternalBattery and ExternalBattery;
    * kXPATHBatterySystemSKUUsage below only takes a direct child.
    */
   static final String kXPATHBatteryGenericSKUUsage            =   "//collection[@name='BatterySystem']//usage[@name='SKU_STR']/fqun";
   /**
    * A single slash limits the match to an SKU_STR that is a direct child of BatterySystem.
    */
   static final String kXPATHBatterySystemSKUUsage             =   "//collection[@name='BatterySystem']/usage[@name='SKU_STR']/fqun";
   static final String kXPATHBatteryGenericInstallationDateUsage = "//collection[@name='BatterySystem']//usage[@name='DateSetting']/fqun";
   static final String kXPATHBatteryGenericReplacementDateUsage =  "//collection[@name='BatterySystem']//usage[@name='Date']/fqun";

   static final String kXPATHBatteryFramesPresent              =   "//collection[@name='BatterySystem']/usage[@name='ModulePresent_BF']/fqun";
   /**
    * Takes one 1-based frame position through String.format.
    */
   static final String kXPATHBatteryFrameSKU                   =   "//collection[@name='Frame'][%d]//usage[@name='SKU_STR']/fqun";
   static final String kXPATHBatteryFrameError                 =   "//collection[@name='Frame'][%d]/usage[@name='BatterySystemError_BF']/fqun";
   /**
    * Takes two %d arguments in order, the frame position and then the battery string position
    * within that frame, both 1-based.
    */
   static final String kXPATHBatteryCartridgeError             =   "//collection[@name='Frame'][%d]//collection[@name='BatteryString'][%d]/usage[@name='BatterySystemError_BF']/fqun";
   static final String kXPATHBatteryCartridgeHealth            =   "//collection[@name='Frame'][%d]//collection[@name='BatteryString'][%d]/usage[@name='LifeTimeStatus_BF']/fqun";
   static final String kXPATHBatteryCartridgeInstallationDate  =   "//collection[@name='Frame'][%d]//collection[@name='BatteryString'][%d]/usage[@name='DateSetting']/fqun";
   static final String kXPATHBatteryCartridgeReplacementDate   =   "//collection[@name='Frame'][%d]//collection[@name='BatteryString'][%d]/usage[@name='Date']/fqun";
   /**
    * Takes the 1-based frame position and returns every battery string under that frame.
    */
   static final String kXPATHBatteryStringPerFrame             =   "//collection[@name='BatterySystem']//collection[@name='Frame'][%d]//collection[@name='BatteryString']/fqun";

   static final String kXPATHRuntimeRemaining4BUsage           =   "//collection[@name='BatterySystem']//usage[@name='RunTimeRemaining_4B']/fqun";
   static final String kXPATHLynxUnswitchedOutlet              =   "//collection[@name='OutputSystem']/fqun";
   static final String kXPATHOutputSystemEnergyUsage           =   "//collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='Energy_4B']/fqun";

   // Top level collection string fully qualified unique names. 
   static final String kXPATHUPSSystem                         =   "//collection[@name='UPSSystem']/fqun";
   static final String kXPATHBatterySystem                     =   "//collection[@name='BatterySystem']/fqun";
   static final String kXPATHOutputSystem                      =   "//collection[@name='OutputSystem']/fqun";
   static final String kXPATHInputSystem                       =   "//collection[@name='InputSystem']/fqun";
   static final String kXPATHBypassSystem                      =   "//collection[@name='BypassSystem']/fqun";
   static final String kXPATHManufacturerData                  =   "//collection[@name='ManufacturerData']/fqun";
   static final String kXPATHUserInterfaceSystem               =   "//collection[@name='UserInterfaceSystem']/fqun";

   // Other global usage string fully qualified unique names. 
   static final String kXPATHUPSStatus                         =   "//usage[@name='UPSStatus_BF']/fqun";
   static final String kXPATHInputStatus                       =   "//collection[@name='InputSystem']//usage[@name='InputStatus_BF']/fqun";
   static final String kXPATHPowerSystemError                  =   "//usage[@name='PowerSystemError_BF']/fqun";
   static final String kXPATHBatterySystemError                =   "//collection[@name='UPSSystem']/usage[@name='BatterySystemError_BF']/fqun";
   static final String kXPATHSensitivitySetting                =   "//collection[@name='OutputSystem']//usage[@name='SensitivitySetting_BF']/fqun";
   static final String kXPATHGeneralError                      =   "//usage[@name='GeneralError_BF']/fqun";

   // 8 bit usages

   static final String kStayOffCountdownSettingUsage           =   "B7";   
   /**
    * Usage ids are hexadecimal text, not numbers, so they must be compared as strings; "B8" and
    * "b8" are different keys.
    */
   static final String kTurnOffCountdownSettingUsage           =   "B8";   
   static final String kTurnOnCountdownSettingUsage            =   "B9";   
   /**
    * The alignment differs from the lines around it, but the value is an ordinary usage id like
    * the others.
    */
   static final String kMinimumReturnRuntimeSettingUsage                =   "30";   

   static final String kStayOffCountdownUsage                  =   "2E";   
   static final String kTurnOffCountdownUsage                  =   "2D";   
   static final String kTurnOnCountdownUsage                   =   "AD";   

   static final String kOutletStatusUsage                         =   "B6";   
   /**
    * Has the same id, "82", as kNameStrUsage; the two names refer to the same usage.
    */
   static final String kOutletNameUsage                         =   "82";   

   // Lynx usages
   static final String kLoadShedConfigSetting_BF_Usage                 =   "3:21";
   static final String kLoadShedRuntimeRemainingSettingUsage           =   "3:20";
   static final String kLoadShedTimeOnBatterySettingUsage              =   "3:1F";
   static final String kLoadShedThresholdSetting_Pct_Usage             =   "3:10";
   static final String kLoadRestartThresholdSetting_EN_Usage           =   "3:11";
   static final String kLynxTurnOnCountdownUsage                       =   "2F";

   // UPS battery test usages
   static final String kBatterySystemCollectionId =   "5";   

   static final String kReplaceBatteryTestStatusUsage =   "11";   
   static final String kRunTimeCalibrationStatusUsage =   "13";   

   static final String kReplaceBatteryTestCommandUsage =   "10";   
   static final String kRunTimeCalibrationCommandUsage =   "12";

   static final String kRuntimeRemainingUsage = "24";   
   static final String kRuntimeRemaining4BUsage = "9F";   
   static final String kTemperatureUsage = "22";
   static final String kStateOfChargePctUsage = "20";   
   static final String kVoltageDCUsage = "21";   
   static final String kDateSettingUsage = "48";
   static final String kLowRuntimeWarningSettingUsage = "31";
   static final String kBatteryTestIntervalSettingUsage = "18";
   static final String kRealPowerPctUsage = "28";
   static final String kApparentPowerPctUsage = "49";
   static final String kCurrentACUsage = "26";
   static final String kVoltageACSettingUsage = "2C";
   /**
    * Uses the same colon-prefixed form as the load shed usages, unlike most of the ids in this
    * group.
    */
   static final String kSensitivitySettingUsage = "3:25";
   static final String kVoltageACUsage = "25";
   static final String kFrequencyUsage = "27";
   /**
    * A single hex digit with no leading zero; string comparison will not match "0D".
    */
   static final String kUpperAcceptableVoltageSettingUsage         = "D";
   static final String kLowerAcceptableVoltageSettingUsage         = "E";

   static final String kInputStatusUsage = "16";

   static final String kManufactureDateUsage = "19";

   static final String kSerialNumberStrUsage = "40";
   static final String kSkuStrUsage = "42";
   static final String kModelStrUsage = "44";

   static final String kUserInterfaceSettingUsage                   =   "3A";
   static final String kUserInterfaceStatusUsage                   =   "3F";
   static final String kUserInterfaceCommand_BF_Usage                  =   "3B";

   /**
    * Same value as kOutletNameUsage.
    */
   static final String kNameStrUsage   =   "82";

   // Min / Max Integer values for thresholds / settings etc.
   int kMinPCBETurnOffCountdownSetting                      = 30;       // PCBE minimum for turn off countdown is 30 seconds.
   int kMinTurnOffCountdownSetting                      = 0;       // Global minimum for turn off countdown is 0 seconds.
   /**
    * 1800 s = 30 min; kMaxTurnOffCountdown has the same value.
    */
   int kMaxTurnOffCountdownSetting                      = 1800;    // Global maximum for turn off countdown is 30 minutes.

   /**
    * The setting minimum is 8, but the countdown minimum below is 0, so a countdown value can be
    * lower than any allowed setting.
    */
   int kMinStayOffCountdownSetting                      = 8;       // Global minimum for stay off countdown is 8 seconds.
   int kMaxStayOffCountdownSetting                      = 300;    // Global maximum for stay off countdown is 5 minutes (300 seconds)

   int kMinTurnOnCountdownSetting                       = 0;      // Global minimum for turn on countdown is 0 seconds.
   int kMaxTurnOnCountdownSetting                       = 1800;    // Global maximum for turn on countdown is 30 minutes.

   int kMinMinimumReturnRuntimeSetting                   = 0;    // Global minimum for minimum return run time cntdwn is 0 seconds.
   /**
    * 3600 s = 60 min.
    */
   int kMaxMinimumReturnRuntimeSetting                   = 3600;    // Global maximum for minimum return run time cntdwn is 3600 seconds (60 mins).

   int kMinPCBETurnOffCountdown                         = 30;       // PCBE minimum for turn off countdown is 30 seconds.
   int kMaxTurnOffCountdown                             = 1800;    // Global maximum for turn off countdown is 30 minutes.

   int kMinStayOffCountdown                             = 0;       // Global minimum for stay off countdown is 0 seconds.
   /**
    * 1209600 = 14 × 86400 s, which is 14 days.
    */
   int kMaxStayOffCountdown                             = 1209600;   // Maximum stay off countdown is 14 days.


   int kMinTurnOnCountdown                              = 0;
   int kMaxTurnOnCountdown                              = 1800;    // Global maximum for turn on countdown is 30 minutes.

   int kMinLoadShedTimeOnBattery                              = 0;        // Global minimum for load shed on battery time is 0 (disable) 
   /**
    * 65535 is the largest unsigned 16-bit value; both ends of this range are also described as
    * disabling load shed on battery time.
    */
   int kMaxLoadShedTimeOnBattery                              = 65535;    // Global maximum for load shed on battery time is 65535 (disable).

   int kMinLoadShedRunTimeRemaining                              = 0;        // Global minimum for load shed run time remaining is 0 (disable) 
   /**
    * Uses the same 16-bit limit as kMaxLoadShedTimeOnBattery.
    */
   int kMaxLoadShedRunTimeRemaining                              = 65535;    // Global maximum for load shed run time remaining is 65535 (disable).

   int kMinLoadShedThreshold_Pct                              = 0;        // Global minimum for load shed threshold percentage is 0 (disable) 
   int kMaxLoadShedThreshold_Pct                              = 100;      // Global maximum for load shed threshold percentage is 100 (100%).

   int kMinLoadRestartThreshold_Pct                              = 0;        // Global minimum for load restart threshold percentage is 0 (disable) 
   int kMaxLoadRestartThreshold_Pct                              = 100;      // Global maximum for load restart threshold percentage is 100 (100%).

   int kLynxMinStayOffCountdownSetting                   = 8;        // Lynx minimum for stay off countdown is 8 seconds.

   /**
    * 3600 s = 1 hour.
    */
   int kMaximumOSShutdownDelaySeconds = 3600;    // 1 hour is the maximum time after we shutdown for a UPS shutdown delay (assuming this can be set)
   int kMaxNameLength                  =   16;    // Maximum name length for a name string is 16 characters.
   /**
    * A negative sentinel, so it must be checked before any range test that starts at 0.
    */
   int kNever                          =   -1;    // A predefined value representing 'never'.

   /**
    * These are boxed Integer objects, so compare them with equals; == compares object identity.
    */
   Integer kManualTurnOnValue          =   new Integer(1);    // Value to indicate outlets will only turn on by manual means.
   /**
    * Boxed like kManualTurnOnValue, and compared the same way.
    */
   Integer kShutdownValue              =   new Integer(2);    // Special-case 'turn on' value named 'Shutdown'.

   /**
    * Keys for a String-keyed hash map holding the Lynx/PCBE settings; a lookup must use exactly
    * these strings.
    */
   String kLynxTurnOffSettingKey          =   "TurnOff";         // Hash map key for PBCE setting value.
   String kLynxTurnOnSettingKey           =   "TurnOn";          // Hash map key for PBCE setting value.
   String kLynxStayOffSettingKey          =   "StayOff";         // Hash map key for PBCE setting value.

   String kLynxStayOffCountdownKey        =   "StayOffCountdown"; // Hash map key for PBCE 'stay off' countdown value.

   String kSOGLabelKey                       =   "SwitchedOutletGroupLabel"; // Hash map key for switched outlet group label.
   String kMOGLabelKey                      =   "MainOutletGroupLabel"; // Hash map key for main outlet group label.

   // The values map directly to the bits of the user interface bitfield.

   int kAudibleEnabled                       =   0x01;   // BF enable value for 'audible' setting in user interface.
   int kAudibleDisabled                       =   0x02;   // BF disable value for 'audible' setting in user interface.

   /**
    * Bit 12 of the user interface bitfield; it is not touched by the audible alarm masks.
    */
   int kMenuReadOnlyPermanent              =   0x1000; // BF enable value for 'menu read only' setting in user interface.    

   /**
    * Covers both kAudibleEnabled (0x01) and kAudibleDisabled (0x02).
    */
   int kAudibleAlarmBitmask               =   0x03;   // BF bit mask for audible alarm 
   /**
    * 0xFFFC is the complement of 0x03 within 16 bits. ANDing with it clears bits 0 and 1 and keeps
    * bits 2 to 15, but it also clears every bit above bit 15 of an int.
    */
   int kAudibleAlarmTurnOffAllBitmask               =   0xFFFC;   // BF bit mask for audible alarm (inverse)

   // Audible alarm options.
   int kNoAudibleAlarm                       =   0x0000;
   /**
    * 0x04 lies outside kAudibleAlarmBitmask, so clearing with kAudibleAlarmTurnOffAllBitmask
    * leaves a mute bit set.
    */
   int kMutedAudibleAlarm                     =   0x0004;

   // User interface commands.
   int kUserInterfaceCommandShortTest           = 0x01;
   int kUserInterfaceCommandContinuousTest      = 0x02;
   int kUserInterfaceCommandMuteAllActiveAudibleAlarms         = 0x04;
   int kUserInterfaceCommandCancelMute = 0x08;
   int kUserInterfaceCommandAcknowledgeBatteryAlarms = 0x20;

   int kUPSCommandOutputOn           = 0x01;   // Command for UPS
   int kUPSCommandOutputOff          = 0x02;   // Command for UPS
   int kUPSCommandColdBootOutputOn          = 0x04;   // Command for UPS
   int kUPSCommandRestoreFactorySettings          = 0x08;   // Command for UPS
   int kUPSCommandOutputIntoBypass          = 0x10;   // Command for UPS
   int kUPSCommandOutputOutOfBypass          = 0x20;   // Command for UPS

   int kOutletCommandCancel           = 0x01;   // Command for UPS
   int kOutletCommandOutputOn           = 0x02;   // Command for UPS
   int kOutletCommandOutputOff           = 0x04;   // Command for UPS
   int kOutletCommandOutputShutdown           = 0x08;   // Command for UPS
   int kOutletCommandOutputReboot           = 0x10;   // Command for UPS
   int kOutletCommandColdBootAllowed           = 0x20;   // Command for UPS
   int kOutletCommandUseOnDelay           = 0x40;   // Command for UPS
   int kOutletCommandUseOffDelay           = 0x80;   // Command for UPS
   /**
    * The outlet command bits from 0x100 upward select the targets, combined by OR with the action
    * bits 0x01 to 0x80.
    */
   int kOutletCommandUnswitchedOutletGroup           = 0x100;   // Command for UPS
   int kOutletCommandSwitchedOutletGroup0           = 0x200;   // Command for UPS - switched outlet group 0.
   int kOutletCommandSwitchedOutletGroup1           = 0x400;   // Command for UPS - switched outlet group 1.
   int kOutletCommandSwitchedOutletGroup2           = 0x800;   // Command for UPS - switched outlet group 2.
   int kOutletCommandUSBPort               = 0x1000;   // Command for UPS - USB
   int kOutletCommandLocalUser               = 0x2000;   // Command for UPS - Local (front panel) User
   int kOutletCommandRJ45Port               = 0x4000;   // Command for UPS - RJ45
   int kOutletCommandSmartSlot1               = 0x8000;   // Command for UPS - Smartslot 1
   int kOutletCommandSmartSlot2               = 0x10000;   // Command for UPS - Smartslot 2
   int kOutletCommandInternalNetwork1               = 0x20000;   // Command for UPS - InternalNetwork 1
   int kOutletCommandInternalNetwork2               = 0x40000;   // Command for UPS - InternalNetwork 2
   /**
    * Switched outlet group 3 is at bit 19, not next to groups 0 to 2 (bits 9 to 11), because bits
    * 12 to 18 are taken by the command source flags.
    */
   int kOutletCommandSwitchedOutletGroup3           = 0x80000;             // Command for UPS - switched outlet group 3.

   int kReplaceBatteryTestCommandStart            = 0x01;   // Replace battery test command bitfields.

   int kRunTimeCalibrationTestCommandStart            = 0x01;   // Runtime calibration test command bitfields.
   int kRunTimeCalibrationTestCommandAbort              = 0x02;   // Runtime calibration test command bitfields.

   /**
    * Zero is no bit, so it cannot be tested by AND; compare the whole status value to 0 instead.
    */
   int kUPSStatusInitializing            = 0x00;   // Initializing
   int kUPSStatusStatusChange             = 0x01;   // UPS status change.
   int kUPSStatusStateOnline           = 0x02;   // Current state online
   int kUPSStatusStateOnBattery         = 0x04;   // Current state on battery
   int kUPSStatusStateBypass          = 0x08;   // Current state bypass
   int kUPSStatusOutputOff      = 0x10;   // Output is off.
   int kUPSStatusFault            = 0x20;   // UPS Fault
   int kUPSStatusInputBad   = 0x40;   // Input is bad
   int kUPSStatusTest          = 0x80;   // Battery test
   int kUPSStatusPendingOutputOn      = 0x100;   // Output is pending on
   int kUPSStatusPendingOutputOff    = 0x200;   // Output is pending off
   /**
    * This bit (1 << 10) is part of kBypassCommandedBitmask below.
    */
   int kUPSStatusCommanded          = 0x400;   // Commanded.
   /**
    * This bit (1 << 11) is part of kBypassMaintenanceBitmask below.
    */
   int kUPSStatusMaintenance          = 0x800;   // Maintenance.
   int kUPSStatusInquiring             = 0x1000;   // Inquiring.
   int kUPSStatusHighEfficiency       = 0x2000;   // High efficiency mode is on
   int kUPSStatusInformationAlert            = 0x4000;   // Information alert.
   /**
    * This bit (0x8000) is part of kFailureBypassBitmask below.
    */
   int kUPSStatusFaultState          = 0x8000;   // Fault state.

   int kInputStatusAcceptable              = 0x01 ;   // Input Status - Normal (acceptable).
   int kInputStatusPendingAcceptable              = 0x02 ;   // Input Status - Pending acceptable.
   int kInputStatusVoltageTooLow              = 0x04 ;   // Input Status - Voltage too low.
   int kInputStatusVoltageTooHigh              = 0x08 ;   // Input Status - Voltage too high.
   int kInputStatusDistorted              = 0x10 ;   // Input Status - Distorted. 
   int kInputStatusBoost              = 0x20 ;    // Input Status - Boosting. 
   int kInputStatusTrim              = 0x40 ;    // Input Status - Trimming.
   int kInputStatusFrequencyTooLow      = 0x80 ;    // Input Status - Frequency too low.
   int kInputStatusFrequencyTooHigh         = 0x100 ; // Input Status - Frequency too high.
   int kInputStatusFreqAndPhaseNotLocked     = 0x200 ; // Input Status - Freq and phase not locked. 
   int kInputStatusPhaseDeltaOutOfRange    = 0x400 ;   // Input Status - Phase delta out of range. 
   int kInputStatusNeutralNotConnected    = 0x800 ;    // Input Status - Neutral not connected. 
   int kInputStatusNotAcceptable    = 0x1000 ;    // Input Status - Input not acceptable.    
   int kInputStatusPlugRatingExceeded  = 0x2000;     // Input Status - Plug rating exceeded

   int kOutletStatusStateOn            = 0x01 ;    // Outlet State - On
   int kOutletStatusStateOff            = 0x02;    // Outlet State - Off
   int kOutletStatusProcessReboot        = 0x04;    // Outlet State - Process - Reboot
   int kOutletStatusProcessShutdown    = 0x08 ;   // Outlet State - Process - Shutdown
   int kOutletStatusProcessSleep        = 0x10 ;  // Outlet State - Process - Sleep.
   int kOutletStatusPendingLoadShed         = 0x80 ; // Outlet State - Pending - Load shed.
   int kOutletStatusPendingOnDelay          = 0x100 ;
   int kOutletStatusPendingOffDelay         = 0x200 ;
   int kOutletStatusPendingOnACPresence     = 0x400 ;
   int kOutletStatusPendingOnMinRuntime     = 0x800;
   int kOutletStatusMemberGroupProcess1     = 0x1000; // Member of an outlet group which is involved in a process. 

   /**
    * 8 + 1024 = 0x408, which is kUPSStatusStateBypass plus kUPSStatusCommanded. A status matches
    * only when (status & mask) == mask.
    */
   int kBypassCommandedBitmask            = (1 << 3) + (1 << 10);   // Bypass reason due to commanded bypass.
   /**
    * 8 + 32 = 0x28, which is kUPSStatusStateBypass plus kUPSStatusFault.
    */
   int kBypassInternalFaultBitmask        = (1 << 3) + (1 << 5);    // Bypass reason due to internal fault.
   /**
    * 8 + 2048 = 0x808, which is kUPSStatusStateBypass plus kUPSStatusMaintenance.
    */
   int kBypassMaintenanceBitmask          = (1 << 3) + (1 << 11);   // Bypass reason due to commanded maintenance bypass.
   /**
    * 0x8008 is kUPSStatusStateBypass (0x08) plus kUPSStatusFaultState (0x8000).
    */
   int kFailureBypassBitmask              =   0x8008;               // Bypass reason due to failure.

   /**
    * This resolves to 0x808.
    */
   int kDefaultBypassReason               =   kBypassMaintenanceBitmask;  // Assume all UPSes follow same default.

   int kGeneralErrorSiteWiring            =   0x01;  // General error - bad site wiring
   int kGeneralErrorEEPROM                =   0x02;  // General error - EEPROM corrupt
   int kGeneralErrorADConverter           =   0x04;  // General error - AD Converter error
   int kGeneralErrorLogicPowerSupply      =   0x08;  // General error - logic power supply out of range
   int kGeneralErrorInternalCommunication =   0x10;  // General error - internal communication problem

   /**
    * The test outcome flags are separate bits, so one status value can carry several of them at
    * once.
    */
   int kMLIndexPending                   =   0x01;   // MicroLink index - Pending
   int kMLIndexInProgress                   =   0x02;   // MicroLink index - InProgress
   int kMLIndexPassed                   =   0x04;   // MicroLink index - Passed
   int kMLIndexFailed                   =   0x08;   // MicroLink index - Failed
   int kMLIndexRefused                   =   0x10;   // MicroLink index - Refused
   int kMLIndexAborted                   =   0x20;   // MicroLink index - Aborted
   int kMLIndexProtocol                   =   0x40;   // MicroLink index - Protocol
   int kMLIndexLocalUI                   =   0x80;   // MicroLink index - Local UI
   int kMLIndexInternal                   =   0x100;   // MicroLink index - Internal
   int kMLIndexInvalidState                   =   0x200;   // MicroLink index - Invalid State
   int kMLIndexInternalFault                   =   0x400;   // MicroLink index - Internal Fault
   int kMLIndexStateOfChargeNotAcceptable =   0x800;  // MicroLink index - State of Charge not acceptable
   int kMLIndexLoadChange                =   0x1000;  // MicroLink index - Load Change
   int kMLIndexACInputNotAcceptable      =   0x2000;  // MicroLink index - AC input not acceptable (bypass)
   int kMLIndexLoadTooLow                =   0x4000;  // MicroLink index - Load too low
   int kMLIndexOverchargeInProgress      =   0x8000;  // MicroLink index - Overcharge (boost charge) in progress.

   // Battery system error bitmasks.
   int kBatterySystemErrorDisconnected                    =   0x01;   // Battery system error - battery disconnected.
   int kBatterySystemErrorOverVoltage                     =   0x02;   // Battery system error - overvoltage
   int kBatterySystemErrorNeedsReplacement                =   0x04;   // Battery system error - battery needs replacement
   int kBatterySystemErrorOverTemperatureCritical         =   0x08;   // Battery system error - overtemperature 
   int kBatterySystemErrorCharger                         =   0x10;   // Battery system error - charger fail
   int kBatterySystemErrorTemperatureSensor               =   0x20;   // Battery system temperature sensor fail
   int kBatterySystemErrorBusSoftStart                    =   0x40;   // Battery system - bus soft start fail
   int kBatterySystemErrorOverTemperatureWarning          =   0x80;   // Battery over temperature warning.
   int kBatterySystemErrorGeneralError                    =   0x100;   // Battery general error
   int kBatterySystemErrorCommunication                   =   0x200;   // Battery communication error
   int kBatterySystemErrorDisconnectedFrame               =   0x400;   // Battery system - disconnected frame.
   int kBatterySystemErrorFirmwareMismatch                =   0x800;   // Battery system - Firmware mismatch.
   /**
    * The bits are distinct, so + gives the same result as |: 0x08 + 0x20 + 0x80 + 0x100 + 0x200 +
    * 0x400 + 0x800 = 0xFA8. Adding a bit that is already in the sum would carry into the next bit
    * instead.
    */
   int kBatterySystemErrorFrameBitmask                =     (kBatterySystemErrorOverTemperatureCritical +
                                                                kBatterySystemErrorTemperatureSensor +
                                                                kBatterySystemErrorOverTemperatureWarning +
                                                                kBatterySystemErrorGeneralError +
                                                                kBatterySystemErrorCommunication +
                                                                kBatterySystemErrorDisconnectedFrame +
                                                                kBatterySystemErrorFirmwareMismatch); // Battery system errors that apply to a frame.

   int kPowerSystemErrorOutputOverload                    =   0x01;   // Power System error - Output overload
   int kPowerSystemErrorOutputShortCircuit                =   0x02;   // Power System error - Output short circuit
   int kPowerSystemErrorOutputOverVoltage                  =   0x04;   // Power System error - output overvoltage
   int kPowerSystemErrorTransformerDCImbalance              =   0x08;   // Power System error - transformer dc imbalance
   int kPowerSystemErrorOverTemperature                 =   0x10;   // Power System error - over temperature
   int kPowerSystemErrorbackFeedRelay                    =   0x20;   // Power system backFeedRelay.


   /**
    * These are bit flags, so an acknowledgement bit can be set alongside the near-end or exceeded
    * bit.
    */
   int kLifeTimeStatusOK                              = 0x01;     // OK status, hasn't expired, not near end of life.    
   int kLifeTimeNearEnd                              = 0x02;      // Battery near end of life.
   int kLifeTimeExceeded                              = 0x04;      // Battery life time exceeded.
   int kLifeTimeNearEndAck                           = 0x08;      // Battery end of life warning acknowledgement.
   int kLifeTimeExceededAck                           = 0x10;     // Battery expiry warning acknowledgement.

   /**
    * A plain int code, not a bitfield; each value is used on its own.
    */
   int kUnknownCommsType                              = 0;
   int kSerialCommsType                              = 1;
   int kTCPIPCommsType                              = 2;
   int kUSBCommsType                              = 3;
   int kSerialContactClosureCommsType                              = 4;

   /**
    * Two exclusive codes; 0 is neither of them.
    */
   int kEstablishedCommsStatus = 1;
   int kNotEstablishedCommsStatus = 2;

}
