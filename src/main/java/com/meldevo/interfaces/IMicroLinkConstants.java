/*
 * Defines, in one interface with no state or methods, the names a MicroLink driver uses to reach
 * values and to build or test their contents. XPath strings pick fqun nodes out of an XML tree of
 * namespace, collection and usage elements by their name attributes. FQUN strings address items
 * directly as dotted paths of short ids, and bare usage ids are the last parts of those paths:
 * "2:4." + kBatterySystemCollectionId + "." + kStateOfChargePctUsage gives
 * kStateOfCharge_Pct_FQUN, "2:4.5.20". Constants holding %d must go through String.format first,
 * frame index before string index where there are two. Integer bounds and bit masks follow, where
 * a ...Bit constant is the shift that yields its mask.
 */
package com.meldevo.interfaces;

/**
 * Shared constants for the MicroLink driver: XPath queries, FQUN strings, usage ids, setting
 * ranges and bit masks. Classes that implement this interface see the names unqualified.
 */
public interface IMicroLinkConstants {
	//XPaths
	public static final String kXPATHSwitchedOutlets = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup']/fqun";
	/**
	 * Has no positional predicate, so it returns the fqun of every UnswitchedOutletGroup
	 * collection under UPSSystem, not just one.
	 */
	public static final String kXPATHUnswitchedOutlet = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/fqun";
	/**
	 * The [%d] is an XPath positional predicate, which counts from 1, so formatting with 1 selects
	 * the first SwitchedOutletGroup in document order and 0 selects nothing.
	 */
	public static final String kXPATHSpecificSwitchedOutlet = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup'][%d]/fqun";
	/**
	 * Selects a usage directly under UPSSystem, not inside a subcollection. kUPSCommand_BF_FQUN,
	 * "2:4.14", addresses the same kind of item by id.
	 */
	public static final String kXPATHUpsCommand = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSCommand_BF']/fqun";
	/**
	 * Reads the one OutletCommand_BF usage under UPSSystem. The bits written to it are the
	 * kOutletCommand... masks below, which combine an action with a target group.
	 */
	public static final String kXPATHOutletCommand = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun";
	/**
	 * Descends one level further than kXPATHUpsCommand, into UserInterfaceSystem. Its id form is
	 * kUserInterfaceCommand_BF_FQUN, which ends in kUserInterfaceCommand_BF_Usage, 3B.
	 */
	public static final String kXPATHUserInterfaceCommand = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceCommand_BF']/fqun";
	/**
	 * The setting value read here is built and tested with the kAudible... and
	 * kMenuReadOnlyPermanent masks further down.
	 */
	public static final String kXPATHUserInterfaceSetting = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun";
	/**
	 * Reaches the setting under OutputSystem. kLYNXMinimumReturnRuntimeSetting_FQUN, "2:4.7.30",
	 * ends in the same id, 30, as kMinimumReturnRuntimeSettingUsage.
	 */
	public static final String kXPATHMinimumReturnRuntime =  "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
	/**
	 * Picks the group by its index attribute equal to '0', not by position. A positional [1] would
	 * match on document order instead, and the two can differ if index attributes are not in
	 * document order.
	 */
	public static final String kXPATHFirstSOGMinimumReturnRuntime =  "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup' and @index='0']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
	/**
	 * Goes through UnswitchedOutletGroup, matching kMOGMinimumReturnRuntimeSetting_FQUN,
	 * "2:4.3E.30", rather than the 2:4.7 output path of kXPATHMinimumReturnRuntime.
	 */
	public static final String kXPATHMOGMinimumReturnRuntime =  "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
	/**
	 * The // step matches FWVersion_STR at any depth under ManufacturerData, so it can return more
	 * than one fqun node.
	 */
	public static final String kXPATHFWVersion = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='ManufacturerData']//usage[@name='FWVersion_STR']/fqun";

	// Constants for MicroLink protocol driver 
	//***********************************************************
		
	public static final String kFQUNBypassInputStatus = "2:4.A.16";

	// Battery System
	public static final String kXPATHBatteryEventCounterUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='EventCounter']/fqun";
	/**
	 * Sits in the same Statistics collection as kXPATHBatteryEventCounterUsage and differs only in
	 * the usage name.
	 */
	public static final String kXPATHBatteryTotalTimeUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='TotalTime_4B']/fqun";
	/**
	 * Matches usages directly under BatterySystem, so a usage of the same name nested in a frame
	 * or battery subcollection is not returned.
	 */
	public static final String kXPATHBatteryAlarmNotificationUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmNotificationSetting_D_EN']/fqun";
	/**
	 * Like kXPATHBatteryAlarmNotificationUsage, it matches only direct children of BatterySystem.
	 */
	public static final String kXPATHBatteryAlarmReminderIntervalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun";
	/**
	 * Returns one fqun per Frame collection, so the result count is the number of frames. The
	 * 1-based position of a frame in this list is what the [%d] frame predicates below expect.
	 */
	public static final String kXPATHBatteryFrames = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']/fqun";
	/**
	 * Exact-name match on the setting, in contrast to the starts-with query
	 * kXPATHBatteryDeprecatedExternalUsage that follows.
	 */
	public static final String kXPATHBatteryDeprecatedEditableExternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='ExternalBatteryPackQtySetting']/fqun";
	/**
	 * starts-with matches the editable ...QtySetting usage and every other usage whose name starts
	 * with ExternalBatteryPackQty. kXPATHBatteryDeprecatedEditableExternalUsage selects only the
	 * setting.
	 */
	public static final String kXPATHBatteryDeprecatedExternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun";
	/**
	 * Internal counterpart of kXPATHBatteryDeprecatedEditableExternalUsage, with the same
	 * exact-name match.
	 */
	public static final String kXPATHBatteryDeprecatedEditableInternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='InternalBatteryPackQtySetting']/fqun";
	/**
	 * The starts-with test also matches InternalBatteryPackQtySetting, so this result includes
	 * what kXPATHBatteryDeprecatedEditableInternalUsage returns.
	 */
	public static final String kXPATHBatteryDeprecatedInternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'InternalBatteryPackQty')]/fqun";
	/**
	 * The // step finds BatteryPackQtySetting at any depth below ExternalBattery, unlike the
	 * deprecated form, which looks only directly under BatterySystem.
	 */
	public static final String kXPATHBatteryEditableExternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[@name='BatteryPackQtySetting']/fqun";
	/**
	 * Uses // plus starts-with, so one query can return BatteryPackQty usages from several
	 * ExternalBattery subcollections at once.
	 */
	public static final String kXPATHBatteryExternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
	/**
	 * Mirrors kXPATHBatteryEditableExternalUsage for the InternalBattery collection, again at any
	 * depth.
	 */
	public static final String kXPATHBatteryEditableInternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='InternalBattery']//usage[@name='BatteryPackQtySetting']/fqun";
	/**
	 * The starts-with test also matches the editable BatteryPackQtySetting, so this result
	 * includes what kXPATHBatteryEditableInternalUsage returns.
	 */
	public static final String kXPATHBatteryInternalUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
	/**
	 * Single / steps, so only SKU_STR directly under InternalBattery matches, not SKUs of deeper
	 * subcollections.
	 */
	public static final String kXPATHBatteryInternalSKUUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='InternalBattery']/usage[@name='SKU_STR']/fqun";
	/**
	 * Same shape as kXPATHBatteryInternalSKUUsage, but for ExternalBattery.
	 */
	public static final String kXPATHBatteryExternalSKUUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']/usage[@name='SKU_STR']/fqun";
	/**
	 * DateSetting matches kDateSetting_FQUN, "2:4.5.48", whose last id equals kDateSettingUsage.
	 */
	public static final String kXPATHBatteryGenericInstallationDateUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='DateSetting']/fqun";
	/**
	 * The usage named Date matches kDate_FQUN, "2:4.5.19". Only the name differs from the
	 * DateSetting query above.
	 */
	public static final String kXPATHBatteryGenericReplacementDateUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='Date']/fqun";
	/**
	 * Named as an XPath but holds an FQUN string, so it must be used directly and not run as a
	 * query.
	 */
	public static final String kXPATHBatteryLifeTimeStatusUsage = "2:4.5.74";
	
	// Battery modules and frames
	public static final String kFQUNModulePresent = "2:4.5.AC";
	/**
	 * Internal form of kFQUNModulePresent. The ".42" segment takes the place of the frame part
	 * "13[%d]" used by the per-frame templates, so no String.format is needed.
	 */
	public static final String kFQUNInternalModulePresent = "2:4.5.42.AC";
	/**
	 * Same tail, 3:B5, as kFQUNBatteryModuleStatus, but with no index, so it is used as written.
	 * Its value is tested with the kBatteryModuleStatus... masks.
	 */
	public static final String kFQUNInternalBatteryModuleStatus = "2:4.5.42.3:B5";
	/**
	 * FQUN template: the %d fills the bracketed frame index of collection 13 under the battery
	 * system. For example, String.format with 2 gives "2:4.5.13[2].3:B5".
	 */
	public static final String kFQUNBatteryModuleStatus = "2:4.5.13[%d].3:B5"; 

	/**
	 * Same string as the prefix shared by all the kFQUNInternalBattery... constants, "2:4.5.42".
	 */
	public static final String kFQUNBatterySystemSKUUsage = "2:4.5.42";
	/**
	 * Needs one %d frame index. With 0 it formats to "2:4.5.13[0].9.42".
	 */
	public static final String kFQUNBatteryLegacyFrameSKU = "2:4.5.13[%d].9.42";
	/**
	 * Internal frame counterpart of kFQUNBatteryLegacyFrameSKU, ".9.42" under "2:4.5.42".
	 */
	public static final String kFQUNInternalBatteryFrameSKU = "2:4.5.42.9.42";
	/**
	 * Ends at ".42" directly under the internal prefix, one level above
	 * kFQUNInternalBatteryFrameSKU, which passes through collection 9.
	 */
	public static final String kFQUNInternalBatteryModuleStatusSKU = "2:4.5.42.42";
	/**
	 * Uses "2A" in the place where the internal forms use "42", followed by the same final ".42".
	 */
	public static final String kFQUNExternalBatteryModuleStatusSKU = "2:4.5.2A.42";
	/**
	 * The single %d is the frame index. The vendor SKU is read from nested collection 3:19 inside
	 * the frame's collection 9.
	 */
	public static final String kFQUNBatteryFrameVendorSKU = "2:4.5.13[%d].9.3:19.2:42";
	/**
	 * No placeholder. It is kFQUNBatteryFrameVendorSKU with "13[%d]" replaced by "42".
	 */
	public static final String kFQUNInternalBatteryFrameVendorSKU = "2:4.5.42.9.3:19.2:42";
	/**
	 * Shares the "2:4.5.42.9.3:19" path with kFQUNInternalBatteryFrameVendorSKU and ends in AE
	 * instead of 2:42.
	 */
	public static final String kFQUNInternalBatteryFrameVendorName = "2:4.5.42.9.3:19.AE";
	/**
	 * Ends in 34, the same id as the system-level kBatterySystemError_BF_FQUN, "2:4.34", so a
	 * frame error value can be masked with the kBatterySystemError... constants.
	 */
	public static final String kFQUNBatteryFrameError = "2:4.5.13[%d].34";
	/**
	 * Internal counterpart of kFQUNBatteryFrameError, needing no format call.
	 */
	public static final String kFQUNInternalBatteryFrameError = "2:4.5.42.34";
	/**
	 * Ends in 74, the same id as kXPATHBatteryLifeTimeStatusUsage, "2:4.5.74". Its value is
	 * compared against the kLifeTime... flags.
	 */
	public static final String kFQUNBatteryFrameHealth = "2:4.5.13[%d].74";
	/**
	 * Internal counterpart of kFQUNBatteryFrameHealth.
	 */
	public static final String kFQUNInternalBatteryFrameHealth = "2:4.5.42.74";
	/**
	 * Ends in 48, equal to kDateSettingUsage. Formatting with 3 gives "2:4.5.13[3].48".
	 */
	public static final String kFQUNBatteryFrameInstallationDate = "2:4.5.13[%d].48";
	/**
	 * Same string as kFQUNBatteryFrameManufacturerDate. A change to one of them will not reach
	 * code that uses the other.
	 */
	public static final String kFQUNBatteryFrameManufactureDate = "2:4.5.13[%d].9.19";
	/**
	 * Internal counterpart of the frame manufacture date, with "42" in place of "13[%d]".
	 */
	public static final String kFQUNInternalBatteryFrameManufactureDate = "2:4.5.42.9.19";
	/**
	 * The replacement date for a frame is usage 19 directly under the frame.
	 * kFQUNBatteryFrameManufactureDate reaches 19 through collection 9 instead.
	 */
	public static final String kFQUNBatteryFrameReplacementDate = "2:4.5.13[%d].19";
	/**
	 * Internal form of kFQUNBatteryFrameReplacementDate, reading 19 directly under the internal
	 * prefix.
	 */
	public static final String kFQUNInternalBatteryFrameReplacementDate = "2:4.5.42.19";
	/**
	 * Takes one %d frame index, like the other per-frame templates.
	 */
	public static final String kFQUNBatteryFrameManufacturerDate = "2:4.5.13[%d].9.19";
	/**
	 * Differs from kFQUNBatteryFrameReplacementDate only by the 2: prefix on the final usage, 19.
	 */
	public static final String kFQUNBatteryDeprecatedFrameReplacementDate = "2:4.5.13[%d].2:19";
	
	// Battery String
	public static final String kXPATHBatteryCartridgeError = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame'][%d]/collection[@name='BatteryString'][%d]/usage[@name='BatterySystemError_BF']/fqun";
	/**
	 * Takes two %d arguments: frame index, then string index. For example, (1, 0) formats to
	 * "2:4.5.13[1].34[0].34".
	 */
	public static final String kFQUNBatteryCartridgeError = "2:4.5.13[%d].34[%d].34";
	/**
	 * Takes two %d positional predicates, frame then string. Both are XPath positions and count
	 * from 1, so (1, 1) selects the first string of the first frame.
	 */
	public static final String kXPATHBatteryCartridgeHealth = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame'][%d]/collection[@name='BatteryString'][%d]/usage[@name='LifeTimeStatus_BF']/fqun";
	/**
	 * Same frame and string predicates as kXPATHBatteryCartridgeHealth, ending in DateSetting.
	 */
	public static final String kXPATHBatteryCartridgeInstallationDate = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame'][%d]/collection[@name='BatteryString'][%d]/usage[@name='DateSetting']/fqun";
	/**
	 * Same two predicates, ending in the usage named Date.
	 */
	public static final String kXPATHBatteryCartridgeReplacementDate = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame'][%d]/collection[@name='BatteryString'][%d]/usage[@name='Date']/fqun";
	/**
	 * Returns every BatteryString fqun of the frame at the given 1-based position, so the number
	 * of results is the string count for that frame.
	 */
	public static final String kXPATHBatteryStringPerFrame = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame'][%d]/collection[@name='BatteryString']/fqun";
	
	/**
	 * Usage RunTimeRemaining_4B matches kRuntimeRemaining_4B_FQUN, "2:4.5.9F", whose last id is
	 * kRuntimeRemaining4BUsage.
	 */
	public static final String kXPATHRuntimeRemaining4BUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='RunTimeRemaining_4B']/fqun";
	/**
	 * Looks for FWVersion_STR directly under BatterySystem, while kXPATHBatteryFirmwareUsage looks
	 * inside its ManufacturerData subcollection.
	 */
	public static final String kXPATHDeprecatedBatteryFirmwareUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='FWVersion_STR']/fqun";
	/**
	 * No // step, so only the ManufacturerData collection directly under BatterySystem is
	 * searched.
	 */
	public static final String kXPATHBatteryFirmwareUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ManufacturerData']/usage[@name='FWVersion_STR']/fqun";
		
	// Misc
	//XPaths
	public static final String kXPATHLynxUnswitchedOutlet = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/fqun";
	/**
	 * Passes through namespace Power2 inside OutputSystem. kOutputEnergy_4B_FQUN, "2:4.7.3:26",
	 * has a 3: prefix on its final id, as kSensitivitySettingUsage, "3:25", does for the other
	 * Power2 query.
	 */
	public static final String kXPATHOutputSystemEnergyUsage = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='Energy_4B']/fqun";
	/**
	 * Each of these collection queries ends at the collection's own fqun rather than a usage, so
	 * it yields the id prefix of that collection.
	 */
	public static final String kXPATHUPSSystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/fqun";
	public static final String kXPATHBatterySystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/fqun";
	public static final String kXPATHOutputSystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/fqun";
	/**
	 * The FQUNs for input values share the prefix "2:4.6", for example kInputVoltageAC_FQUN,
	 * "2:4.6.25".
	 */
	public static final String kXPATHInputSystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='InputSystem']/fqun";
	public static final String kXPATHBypassSystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BypassSystem']/fqun";
	public static final String kXPATHManufacturerData = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='ManufacturerData']/fqun";
	public static final String kXPATHUserInterfaceSystem = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/fqun";
	/**
	 * Its id form is kUPSStatus_BF_FQUN, "2:4.A". The value read here is tested with the
	 * kUPSStatus... masks.
	 */
	public static final String kXPATHUPSStatus = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSStatus_BF']/fqun";
	/**
	 * The // step lets InputStatus_BF match at any depth under InputSystem, so more than one fqun
	 * can come back.
	 */
	public static final String kXPATHInputStatus = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='InputSystem']//usage[@name='InputStatus_BF']/fqun";
	/**
	 * Value tested with the kPowerSystemError... masks. Id form kPowerSystemError_BF_FQUN,
	 * "2:4.36".
	 */
	public static final String kXPATHPowerSystemError = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='PowerSystemError_BF']/fqun";
	/**
	 * Value tested with the kBatterySystemError... masks. Id form kBatterySystemError_BF_FQUN,
	 * "2:4.34".
	 */
	public static final String kXPATHBatterySystemError = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='BatterySystemError_BF']/fqun";
	/**
	 * Goes through namespace Power2 like kXPATHOutputSystemEnergyUsage. The matching FQUN is
	 * kOutputSensitivitySetting_BF_FQUN, "2:4.7.3:25".
	 */
	public static final String kXPATHSensitivitySetting = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='SensitivitySetting_BF']/fqun";
	/**
	 * Value tested with the kGeneralError... masks. Id form kGeneralError_BF_FQUN, "2:4.38".
	 */
	public static final String kXPATHGeneralError = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='GeneralError_BF']/fqun";
	/**
	 * Same usage as kOutputCurrentAC_FQUN, "2:4.7.26", reached by name rather than by id.
	 */
	public static final String kXPATHLoadCurrent = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='CurrentAC']/fqun";
	/**
	 * Same usage as kOutputApparentPower_Pct_FQUN, "2:4.7.49".
	 */
	public static final String kXPATHLoadPower = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='ApparentPower_Pct']/fqun";

	//FQUN Usages
	public static final String kStayOffCountdownSettingUsage = "B7";
	/**
	 * Appended to the MOG prefix it gives kMOGTurnOffCountdownSetting_EN_FQUN, "2:4.3E.B8".
	 */
	public static final String kTurnOffCountdownSettingUsage = "B8";
	/**
	 * Appended to "2:4.3E" it gives kMOGTurnOnCountdownSetting_EN_FQUN.
	 */
	public static final String kTurnOnCountdownSettingUsage = "B9";
	/**
	 * The last segment of both kMOGMinimumReturnRuntimeSetting_FQUN, "2:4.3E.30", and
	 * kLYNXMinimumReturnRuntimeSetting_FQUN, "2:4.7.30".
	 */
	public static final String kMinimumReturnRuntimeSettingUsage = "30";
	/**
	 * The last segment of kMOGStayOffCountdown_EN_4B_FQUN and kLYNXStayOffCountdown_EN_4B_FQUN.
	 */
	public static final String kStayOffCountdownUsage = "2E";
	/**
	 * The last segment of kLYNXTurnOffCountdown_EN_FQUN, "2:4.7.2D".
	 */
	public static final String kTurnOffCountdownUsage = "2D";
	public static final String kTurnOnCountdownUsage = "AD";
	/**
	 * The status value under this usage is tested with the kOutletStatus... masks.
	 */
	public static final String kOutletStatusUsage = "B6";
	/**
	 * The same value, 82, as kNameStrUsage.
	 */
	public static final String kOutletNameUsage = "82";
	/**
	 * The 3: prefix marks the id as a namespaced usage, in the same form as it appears inside the
	 * FQUN strings.
	 */
	public static final String kLoadShedConfigSetting_BF_Usage = "3:21";
	/**
	 * Like kLoadShedConfigSetting_BF_Usage, it carries a 3: prefix that must be kept when it is
	 * appended to a collection prefix.
	 */
	public static final String kLoadShedRuntimeRemainingSettingUsage = "3:20";
	/**
	 * Limits for this setting are kMinLoadShedTimeOnBattery and kMaxLoadShedTimeOnBattery.
	 */
	public static final String kLoadShedTimeOnBatterySettingUsage = "3:1F";
	/**
	 * Limits are kMinLoadShedThreshold_Pct to kMaxLoadShedThreshold_Pct, 0 to 100.
	 */
	public static final String kLoadShedThresholdSetting_Pct_Usage = "3:10";
	/**
	 * Limits are kMinLoadRestartThreshold_Pct to kMaxLoadRestartThreshold_Pct, 0 to 100.
	 */
	public static final String kLoadRestartThresholdSetting_EN_Usage = "3:11";
	/**
	 * The last segment of kLYNXMinimumReturnCountdown_EN_FQUN, "2:4.7.2F", despite the TurnOn in
	 * this name.
	 */
	public static final String kLynxTurnOnCountdownUsage = "2F";
	// Battery system usages
	public static final String kBatterySystemCollectionId = "5";
	/**
	 * Gives kReplaceBatteryTestStatus_BF_FQUN, "2:4.5.11", under the battery prefix. Its value is
	 * tested with the kMLIndex... masks.
	 */
	public static final String kReplaceBatteryTestStatusUsage = "11";
	/**
	 * "13" under the battery prefix is kRunTimeCalibrationStatus_BF_FQUN, the same text as the
	 * frame collection prefix.
	 */
	public static final String kRunTimeCalibrationStatusUsage = "13";
	/**
	 * Gives kReplaceBatteryTestCommand_BF_FQUN, "2:4.5.10". kReplaceBatteryTestCommandStart is the
	 * value written there.
	 */
	public static final String kReplaceBatteryTestCommandUsage = "10";
	/**
	 * Gives kRunTimeCalibrationCommand_BF_FQUN, "2:4.5.12".
	 */
	public static final String kRunTimeCalibrationCommandUsage = "12";
	/**
	 * Gives kRuntimeRemaining_FQUN, "2:4.5.24". kRuntimeRemaining4BUsage, 9F, is a separate usage.
	 */
	public static final String kRuntimeRemainingUsage = "24";
	public static final String kRuntimeRemaining4BUsage = "9F";
	public static final String kTemperatureUsage = "22";
	public static final String kStateOfChargePctUsage = "20";
	public static final String kVoltageDCUsage = "21";
	/**
	 * Also the final id of kFQUNBatteryFrameInstallationDate, so it names the install date at both
	 * system and frame level.
	 */
	public static final String kDateSettingUsage = "48";
	public static final String kLowRuntimeWarningSettingUsage = "31";
	/**
	 * Gives kBatteryTestIntervalSetting_BF_FQUN, "2:4.5.18".
	 */
	public static final String kBatteryTestIntervalSettingUsage = "18";

	// Output System usages
	public static final String kRealPowerPctUsage = "28";
	public static final String kApparentPowerPctUsage = "49";
	public static final String kCurrentACUsage = "26";
	public static final String kVoltageACSettingUsage = "2C";
	/**
	 * Carries the 3: prefix, so the full id is "2:4.7.3:25", kOutputSensitivitySetting_BF_FQUN.
	 */
	public static final String kSensitivitySettingUsage = "3:25";
	public static final String kVoltageACUsage = "25";
	public static final String kFrequencyUsage = "27";
	/**
	 * Used under two prefixes: kOutputUpperAcceptableVoltageSetting_FQUN, "2:4.7.D", and
	 * kBypassUpperAcceptableVoltageSetting_FQUN, "2:4.A.D".
	 */
	public static final String kUpperAcceptableVoltageSettingUsage = "D";
	/**
	 * Also under two prefixes, "2:4.7.E" for output and "2:4.A.E" for bypass.
	 */
	public static final String kLowerAcceptableVoltageSettingUsage = "E";

	// Input System usages
	public static final String kInputStatusUsage = "16";

	// MicroLink system usages
	public static final String kManufactureDateUsage = "19";
	/**
	 * Under "2:4.9" it gives kManufacturerSerialNumber_STR_FQUN.
	 */
	public static final String kSerialNumberStrUsage = "40";
	/**
	 * The same token, 42, ends several battery SKU FQUNs and also appears mid-path as the internal
	 * battery segment in "2:4.5.42...". Its role depends on position.
	 */
	public static final String kSkuStrUsage = "42";
	/**
	 * Under "2:4.9" it gives kManufacturerModel_STR_FQUN.
	 */
	public static final String kModelStrUsage = "44";
	// User interface system usages
	public static final String kUserInterfaceSettingUsage = "3A";
	/**
	 * No full FQUN constant is built from this id here.
	 */
	public static final String kUserInterfaceStatusUsage = "3F";
	/**
	 * Under "2:4.B" it gives kUserInterfaceCommand_BF_FQUN. The values written are the
	 * kUserInterfaceCommand... masks.
	 */
	public static final String kUserInterfaceCommand_BF_Usage = "3B";
	/**
	 * Directly under "2:4" it gives kUPSName_STR_FQUN, "2:4.82". Names are bounded by
	 * kMaxNameLength.
	 */
	public static final String kNameStrUsage = "82";

	// ML FQUNs
	public static final String kUPSStatus_BF_FQUN = "2:4.A";
	/**
	 * Same path as kXPATHBatteryGenericReplacementDateUsage selects by name.
	 */
	public static final String kDate_FQUN = "2:4.5.19";
	public static final String kDateSetting_FQUN = "2:4.5.48";
	/**
	 * Percentage value of state of charge; the ML FQUNs below are full ids and are used without
	 * formatting.
	 */
	public static final String kStateOfCharge_Pct_FQUN = "2:4.5.20";
	public static final String kRuntimeRemaining_FQUN = "2:4.5.24";
	public static final String kRuntimeRemaining_4B_FQUN = "2:4.5.9F";
	public static final String kTemperature_FQUN = "2:4.5.22";
	public static final String kVoltageDC_FQUN = "2:4.5.21";
	/**
	 * Read as a bit field tested with the kMLIndex... masks.
	 */
	public static final String kReplaceBatteryTestStatus_BF_FQUN = "2:4.5.11";
	/**
	 * Shares the string "2:4.5.13" with the frame collection prefix in the kFQUNBattery...[%d]
	 * templates above.
	 */
	public static final String kRunTimeCalibrationStatus_BF_FQUN = "2:4.5.13";
	public static final String kLowRuntimeWarningSetting_FQUN = "2:4.5.31";
	public static final String kBatteryTestIntervalSetting_BF_FQUN = "2:4.5.18";
	/**
	 * The "1F" id here is a different usage from kLoadShedTimeOnBatterySettingUsage, "3:1F", which
	 * carries the 3: prefix.
	 */
	public static final String kExternalBatteryPackQtySetting_FQUN = "2:4.5.1F";
	public static final String kReplaceBatteryTestCommand_BF_FQUN = "2:4.5.10";
	public static final String kRunTimeCalibrationCommand_BF_FQUN = "2:4.5.12";
	public static final String kInputVoltageAC_FQUN = "2:4.6.25";
	public static final String kInputFrequency_FQUN = "2:4.6.27";
	/**
	 * Same text as the prefix of kUserInterfaceCommand_BF_FQUN and kUserInterfaceSetting_BF_FQUN.
	 * Its value falls in kMinUPSChangeCause to kMaxUPSChangeCause.
	 */
	public static final String kUPSStatusChangeCause_EN_FQUN = "2:4.B";
	public static final String kInputStatus_BF_FQUN = "2:4.6.16";
	/**
	 * Its value is tested with the kOutputStatus...Bit positions.
	 */
	public static final String kOutputSensitivitySetting_BF_FQUN = "2:4.7.3:25";
	public static final String kOutputVoltageAC_FQUN = "2:4.7.25";
	public static final String kOutputFrequency_FQUN = "2:4.7.27";
	public static final String kOutputRealPower_Pct_FQUN = "2:4.7.28";
	public static final String kOutputRealPowerRating_FQUN = "2:4.7.2A";
	public static final String kOutputVoltageACSetting_BF_FQUN = "2:4.7.2C";
	public static final String kOutputCurrentAC_FQUN = "2:4.7.26";
	public static final String kOutputApparentPowerRating_FQUN = "2:4.7.2B";
	public static final String kOutputApparentPower_Pct_FQUN = "2:4.7.49";
	/**
	 * The 3: prefix sits on the final id, as in kOutputSensitivitySetting_BF_FQUN.
	 */
	public static final String kOutputEnergy_4B_FQUN = "2:4.7.3:26";
	public static final String kOutputLowerAcceptableVoltageSetting_FQUN = "2:4.7.E";
	public static final String kOutputUpperAcceptableVoltageSetting_FQUN = "2:4.7.D";
	public static final String kBypassLowerAcceptableVoltageSetting_FQUN = "2:4.A.E";
	public static final String kBypassUpperAcceptableVoltageSetting_FQUN = "2:4.A.D";
	/**
	 * Values written here are the kUPSCommand... masks.
	 */
	public static final String kUPSCommand_BF_FQUN = "2:4.14";
	public static final String kUPSName_STR_FQUN = "2:4.82";
	public static final String kManufacturerModel_STR_FQUN = "2:4.9.44";
	public static final String kManufacturerSerialNumber_STR_FQUN = "2:4.9.40";
	public static final String kManufacturerDate_FQUN = "2:4.9.19";
	public static final String kUserInterfaceCommand_BF_FQUN = "2:4.B.3B";
	/**
	 * The [00] is a literal index that is part of the FQUN, not a format placeholder.
	 * String.format does not need to be applied to it.
	 */
	public static final String kManufacturerFWVersion_STR_FQUN = "2:4.9.3:10[00].2:4A";
	/**
	 * Reads 4A directly under "2:4.9", without the "3:10[00]" step in
	 * kManufacturerFWVersion_STR_FQUN.
	 */
	public static final String kManufacturerFWVersionLYNX_STR_FQUN = "2:4.9.4A";
	public static final String kUserInterfaceSetting_BF_FQUN = "2:4.B.3A";
	/**
	 * Value tested with the kPowerSystemError... masks.
	 */
	public static final String kPowerSystemError_BF_FQUN = "2:4.36";
	/**
	 * Also the final id of the per-frame kFQUNBatteryFrameError, so both are masked with the same
	 * constants.
	 */
	public static final String kBatterySystemError_BF_FQUN = "2:4.34";
	/**
	 * Value tested with the kGeneralError... masks.
	 */
	public static final String kGeneralError_BF_FQUN = "2:4.38";
	/**
	 * The MOG constants use prefix "2:4.3E" and the LYNX constants use "2:4.7", so a caller must
	 * take both the prefix and the id from the same family.
	 */
	public static final String kMOGTurnOffCountdownSetting_EN_FQUN = "2:4.3E.B8";
	/**
	 * Ends in 2D, kTurnOffCountdownUsage, the countdown itself, while the MOG counterpart ends in
	 * B8, the setting.
	 */
	public static final String kLYNXTurnOffCountdown_EN_FQUN = "2:4.7.2D";
	public static final String kMOGTurnOnCountdownSetting_EN_FQUN = "2:4.3E.B9";
	/**
	 * Ends in 2F, kLynxTurnOnCountdownUsage.
	 */
	public static final String kLYNXMinimumReturnCountdown_EN_FQUN = "2:4.7.2F";
	public static final String kMOGStayOffCountdown_EN_4B_FQUN = "2:4.3E.2E";
	public static final String kLYNXStayOffCountdown_EN_4B_FQUN = "2:4.7.2E";
	/**
	 * Its limits are kMinMinimumReturnRuntimeSetting and kMaxMinimumReturnRuntimeSetting, 0 to
	 * 3600.
	 */
	public static final String kMOGMinimumReturnRuntimeSetting_FQUN = "2:4.3E.30";
	public static final String kLYNXMinimumReturnRuntimeSetting_FQUN = "2:4.7.30";
	/**
	 * Values written are combinations of the kOutletCommand... masks.
	 */
	public static final String kOutletCommand_BF_FQUN = "2:4.B5";

	/**
	 * Upper bound on outlet groups. The outlet command masks below name only the unswitched group
	 * and switched groups 0 to 3.
	 */
	public static final int kMaxNumberOfOutletGroups = 6;
	/**
	 * Minimum turn-off countdown setting for the MicroLink link.
	 * kMinPCBETurnOffCountdownSettingUPSLink gives a higher minimum, 90, for the UPSLink link.
	 */
	public static final int kMinPCBETurnOffCountdownSettingMicroLink = 30;
	/**
	 * A caller checks a turn-off countdown against whichever of the two minimums matches the link
	 * in use.
	 */
	public static final int kMinPCBETurnOffCountdownSettingUPSLink = 90;
	/**
	 * The setting bounds 0 to 1800 are the same as kMaxTurnOffCountdown below, so a setting and a
	 * running countdown share their upper limit.
	 */
	public static final int kMinTurnOffCountdownSetting = 0;
	public static final int kMaxTurnOffCountdownSetting = 1800;
	/**
	 * Stay-off setting is 8 to 300, far narrower than the running stay-off countdown, 0 to
	 * kMaxStayOffCountdown.
	 */
	public static final int kMinStayOffCountdownSetting = 8;
	public static final int kMaxStayOffCountdownSetting = 300;
	public static final int kMinTurnOnCountdownSetting = 0;
	public static final int kMaxTurnOnCountdownSetting = 1800;
	/**
	 * Bounds are inclusive as paired constants; for example, 3600 is the largest accepted value
	 * and 0 the smallest.
	 */
	public static final int kMinMinimumReturnRuntimeSetting = 0;
	public static final int kMaxMinimumReturnRuntimeSetting = 3600;
	/**
	 * Same value, 30, as kMinPCBETurnOffCountdownSettingMicroLink.
	 */
	public static final int kMinPCBETurnOffCountdown = 30;
	public static final int kMaxTurnOffCountdown = 1800;
	public static final int kMinStayOffCountdown = 0;
	/**
	 * 1209600 is 14 days expressed in seconds (14 × 86400).
	 */
	public static final int kMaxStayOffCountdown = 1209600;
	public static final int kMinTurnOnCountdown = 0;
	public static final int kMaxTurnOnCountdown = 1800;
	/**
	 * Lower and upper limits of the load shed values are paired Min and Max constants and bound
	 * each value inclusively.
	 */
	public static final int kMinLoadShedTimeOnBattery = 0;
	/**
	 * 65535 is the largest value that fits in an unsigned 16-bit field.
	 */
	public static final int kMaxLoadShedTimeOnBattery = 65535;
	public static final int kMinLoadShedRunTimeRemaining = 0;
	/**
	 * The same 0 to 65535 range as kMaxLoadShedTimeOnBattery.
	 */
	public static final int kMaxLoadShedRunTimeRemaining = 65535;
	public static final int kMinLoadShedThreshold_Pct = 0;
	/**
	 * The percentage limits allow 0 and 100 inclusive.
	 */
	public static final int kMaxLoadShedThreshold_Pct = 100;
	public static final int kMinLoadRestartThreshold_Pct = 0;
	public static final int kMaxLoadRestartThreshold_Pct = 100;
	/**
	 * Same value, 8, as kMinStayOffCountdownSetting.
	 */
	public static final int kLynxMinStayOffCountdownSetting = 8;
	/**
	 * The only bound here whose name states seconds as its unit.
	 */
	public static final int kMaximumOSShutdownDelaySeconds = 3600;

	public static final int kMaxNameLength = 16;
	/**
	 * A negative value, outside the 0-based ranges above, reserved to mean "never".
	 */
	public static final int kNever = -1;
	/**
	 * These are Integer objects, not int. Comparing them with == relies on the Integer cache for
	 * small values, while equals compares by value.
	 */
	public final static Integer kManualTurnOnValue = 1;
	/**
	 * Also an Integer, so the equals-versus-== point for kManualTurnOnValue applies.
	 */
	public final static Integer kShutdownValue = 2;
	/**
	 * The following are string keys, matched by string value, not ids that appear in FQUN paths.
	 */
	public static final String kLynxTurnOffSettingKey = "TurnOff";
	public static final String kLynxTurnOnSettingKey = "TurnOn";
	public static final String kLynxStayOffSettingKey = "StayOff";
	public static final String kLynxStayOffCountdownKey = "StayOffCountdown";
	public static final String kSOGLabelKey = "SwitchedOutletGroupLabel";
	public static final String kMOGLabelKey = "MainOutletGroupLabel";
	/**
	 * Text for the state flagged by kBatterySystemErrorDisconnected, 0x01.
	 */
	public static final String kBatterySystemErrorDisconnectedValue = "Disconnected";

	/**
	 * These bounds are the signed 16-bit range, -32768 to 32767.
	 */
	public static final int kMinUPSChangeCause = -32768;
	/**
	 * kUPSStatusChangeCause_EN_FQUN values are checked against this range, and the enumeration
	 * values kSystemInitialization to kProtocolCommand fall inside it.
	 */
	public static final int kMaxUPSChangeCause = 32767;
	public static final int kAudibleEnabled = 0x01;
	public static final int kAudibleDisabled = 0x02;
	/**
	 * Bit 12 of the user interface setting, outside kAudibleAlarmBitmask, so clearing the audible
	 * bits leaves it set.
	 */
	public static final int kMenuReadOnlyPermanent = 0x1000;
	/**
	 * Covers the enabled and disabled bits, 0x01 | 0x02. kAudibleAlarmTurnOffAllBitmask, 0xfffc,
	 * is its complement within 16 bits and clears both.
	 */
	public static final int kAudibleAlarmBitmask = 0x03;
	public static final int kAudibleAlarmTurnOffAllBitmask = 0xfffc;
	/**
	 * Zero means no alarm bit is set, so it is compared for equality, not masked.
	 */
	public static final int kNoAudibleAlarm = 0x00;
	/**
	 * Sits above kAudibleAlarmBitmask. For example, 0x05 & 0xfffc = 0x04, so the mute bit survives
	 * clearing the enabled bit.
	 */
	public static final int kMutedAudibleAlarm = 0x04;
	/**
	 * User interface commands are single bits; 0x0010 has no constant here.
	 */
	public static final int kUserInterfaceCommandShortTest = 0x0001;
	public static final int kUserInterfaceCommandContinuousTest = 0x0002;
	public static final int kUserInterfaceCommandMuteAllActiveAudibleAlarms = 0x0004;
	public static final int kUserInterfaceCommandCancelMute = 0x0008;
	public static final int kUserInterfaceCommandAcknowledgeBatteryAlarms = 0x0020;
	/**
	 * UPS commands are single bits from 0x0001 to 0x0020, one per action.
	 */
	public static final int kUPSCommandOutputOn = 0x0001;
	public static final int kUPSCommandOutputOff = 0x0002;
	public static final int kUPSCommandColdBootOutputOn = 0x0004;
	public static final int kUPSCommandRestoreFactorySettings = 0x0008;
	public static final int kUPSCommandOutputIntoBypass = 0x0010;
	public static final int kUPSCommandOutputOutOfBypass = 0x0020;
	/**
	 * An outlet command ORs an action, option bits and target groups. Off after the off delay on
	 * switched group 0 is 0x0004 | 0x0080 | 0x0200 = 0x0284.
	 */
	public static final int kOutletCommandCancel = 0x0001;
	public static final int kOutletCommandOutputOn = 0x0002;
	public static final int kOutletCommandOutputOff = 0x0004;
	public static final int kOutletCommandOutputShutdown = 0x0008;
	public static final int kOutletCommandOutputReboot = 0x0010; 
	public static final int kOutletCommandColdBootAllowed = 0x0020;
	public static final int kOutletCommandUseOnDelay = 0x0040;
	public static final int kOutletCommandUseOffDelay = 0x0080;
	/**
	 * Bit 8, the group targeted when no switched group bit is set, sits just below the switched
	 * group bits.
	 */
	public static final int kOutletCommandUnswitchedOutletGroup = 0x0100;
	/**
	 * Switched outlet groups 0 to 2 occupy consecutive bits 0x200 to 0x800. Group 3 is placed at
	 * 0x80000, after the source bits, so its mask cannot be computed as 0x200 << n for n = 3.
	 */
	public static final int kOutletCommandSwitchedOutletGroup0 = 0x0200;
	public static final int kOutletCommandSwitchedOutletGroup1 = 0x0400;
	public static final int kOutletCommandSwitchedOutletGroup2 = 0x0800;
	/**
	 * Bits 12 to 18 mark where the command comes from, between the group bits 0x0200 to 0x0800 and
	 * group 3 at 0x80000.
	 */
	public static final int kOutletCommandUSBPort = 0x1000;
	public static final int kOutletCommandLocalUser = 0x2000;
	public static final int kOutletCommandRJ45Port = 0x4000;
	public static final int kOutletCommandSmartSlot1 = 0x8000;
	/**
	 * Values from 0x10000 upward need more than 16 bits, so an outlet command mask does not fit in
	 * a short.
	 */
	public static final int kOutletCommandSmartSlot2 = 0x10000;
	public static final int kOutletCommandInternalNetwork1 = 0x20000;
	public static final int kOutletCommandInternalNetwork2 = 0x40000;
	public static final int kOutletCommandSwitchedOutletGroup3 = 0x80000;
	/**
	 * Same value as kTestCommandStart.
	 */
	public static final int kReplaceBatteryTestCommandStart = 0x1;
	public static final int kTestCommandStart = 0x01;
	public static final int kTestCommandAbort = 0x02;
	/**
	 * Status values 0x0 and 0x1 come before the state bits, which start at bit 1 with
	 * kUPSStatusStateOnline.
	 */
	public static final int kUPSStatusInitializing = 0x0;
	public static final int kUPSStatusStatusChange = 0x1;
	/**
	 * Each ...Bit constant is the bit position of the mask next to it: 1 <<
	 * kUPSStatusStateOnlineBit equals kUPSStatusStateOnline, 0x2.
	 */
	public static final int kUPSStatusStateOnlineBit = 1;
	/**
	 * To test a state, AND with the mask: status 0x0006 has Online 0x2 and OnBattery 0x4 both set.
	 */
	public static final int kUPSStatusStateOnline = 0x2;
	public static final int kUPSStatusStateOnBatteryBit = 2;
	public static final int kUPSStatusStateOnBattery = 0x4;
	public static final int kUPSStatusStateBypassBit = 3;
	public static final int kUPSStatusStateBypass = 0x8;
	/**
	 * Bit 4 has no ...Bit constant; 1 << 4 = 0x10.
	 */
	public static final int kUPSStatusOutputOff = 0x10;
	public static final int kUPSStatusFaultBit = 5;
	public static final int kUPSStatusFault = 0x20;
	public static final int kUPSStatusInputBad = 0x40;
	public static final int kUPSStatusTestBit = 7;
	public static final int kUPSStatusTest = 0x80;
	public static final int kUPSStatusPendingOutputOn = 0x100;
	public static final int kUPSStatusPendingOutputOff = 0x200;
	public static final int kUPSStatusCommandedBit = 10;
	public static final int kUPSStatusCommanded = 0x400;
	public static final int kUPSStatusMaintenance = 0x800;
	public static final int kUPSStatusInquiring = 0x1000;
	public static final int kUPSStatusHighEfficiency = 0x2000;
	public static final int kUPSStatusInformationAlert = 0x4000;
	public static final int kUPSStatusFaultState = 0x8000;
	/**
	 * Bit 21 has no mask constant; its mask would be 1 << 21 = 0x200000.
	 */
	public static final int kUPSStatusOverloadConditionBit = 21;
	public static final int kInputStatusAcceptableBit = 0;
	/**
	 * Input status masks follow the same rule; kInputStatusAcceptableBit 0 gives 1 << 0 = 0x01.
	 */
	public static final int kInputStatusAcceptable = 0x01;
	public static final int kInputStatusPendingAcceptable = 0x02;
	public static final int kInputStatusVoltageTooLow = 0x04;
	public static final int kInputStatusVoltageTooHigh = 0x08;
	public static final int kInputStatusDistortedBit = 4;
	public static final int kInputStatusDistorted = 0x10;
	public static final int kInputStatusBoost = 0x20;
	/**
	 * For Boost and Trim the Bit constant follows its mask, the reverse of the order used
	 * elsewhere. The values still match: 1 << 5 = 0x20 and 1 << 6 = 0x40.
	 */
	public static final int kInputStatusBoostBit = 5;
	public static final int kInputStatusTrim = 0x40;
	public static final int kInputStatusTrimBit = 6;
	/**
	 * Bits 7 to 13 have no ...Bit constants here and are tested only by mask.
	 */
	public static final int kInputStatusFrequencyTooLow = 0x80;
	public static final int kInputStatusFrequencyTooHigh = 0x100;
	public static final int kInputStatusFreqAndPhaseNotLocked = 0x200;
	public static final int kInputStatusPhaseDeltaOutOfRange = 0x400;
	public static final int kInputStatusNeutralNotConnected = 0x800;
	public static final int kInputStatusNotAcceptable = 0x1000;
	public static final int kInputStatusPlugRatingExceeded = 0x2000;
	/**
	 * These are bit positions only, with no mask constants. For example, the Auto mask is 1 << 3 =
	 * 0x8.
	 */
	public static final int kOutputStatusNormalBit = 0;
	public static final int kOutputStatusReducedBit = 1;
	public static final int kOutputStatusLowBit = 2;
	public static final int kOutputStatusAutoBit = 3;
	/**
	 * These are plain enumeration values, not bit flags, so they are compared for equality rather
	 * than masked.
	 */
	public static final int kSystemInitialization = 0;
	/**
	 * Values 5 to 8, 10 and 11 have no constants here.
	 */
	public static final int kHighInputVoltage = 1;
	public static final int kLowInputVoltage = 2;
	public static final int kDistortedInput = 3;
	public static final int kRapidChangeOfInputVoltage = 4;
	public static final int kAutomaticTest = 9;
	public static final int kProtocolCommand = 12;
	/**
	 * Bits 5 and 6, 0x20 and 0x40, have no outlet status constant here.
	 */
	public static final int kOutletStatusStateOnBit = 0;
	public static final int kOutletStatusStateOn = 0x01;
	public static final int kOutletStatusStateOffBit = 1;
	public static final int kOutletStatusStateOff = 0x02;
	public static final int kOutletStatusProcessReboot = 0x04;
	public static final int kOutletStatusProcessShutdownBit = 3;
	public static final int kOutletStatusProcessShutdown = 0x08;
	public static final int kOutletStatusProcessSleep = 0x10;
	public static final int kOutletStatusPendingLoadShed = 0x80;
	/**
	 * Each ...Bit matches its mask: 1 << 8 = 0x100, 1 << 9 = 0x200, 1 << 10 = 0x400.
	 */
	public static final int kOutletStatusPendingOnDelayBit = 8;
	public static final int kOutletStatusPendingOnDelay = 0x100;
	public static final int kOutletStatusPendingOffDelayBit = 9;
	public static final int kOutletStatusPendingOffDelay = 0x200;
	public static final int kOutletStatusPendingOnACPresenceBit = 10;
	public static final int kOutletStatusPendingOnACPresence = 0x400;
	public static final int kOutletStatusPendingOnMinRuntime = 0x800;
	public static final int kOutletStatusMemberGroupProcess1 = 0x1000;
	/**
	 * Combines a status flag with kUPSStatusStateBypass, 0x8. For example, 0x408 = Commanded 0x400
	 * | Bypass 0x8, and 0x808 = Maintenance 0x800 | Bypass 0x8.
	 */
	public static final int kBypassCommandedBitmask = 0x408;
	/**
	 * 0x28 = Fault 0x20 | Bypass 0x8.
	 */
	public static final int kBypassInternalFaultBitmask =0x28;
	/**
	 * Equal to kDefaultBypassReason, 0x0808.
	 */
	public static final int kBypassMaintenanceBitmask = 0x808;
	/**
	 * 0x8008 = FaultState 0x8000 | Bypass 0x8.
	 */
	public static final int kFailureBypassBitmask = 0x8008;
	/**
	 * The same value as kBypassMaintenanceBitmask.
	 */
	public static final int kDefaultBypassReason = 0x0808;
	/**
	 * Bits 0 to 4 of the general error value; only SiteWiring has a ...Bit constant.
	 */
	public static final int kGeneralErrorSiteWiringBit = 0;
	public static final int kGeneralErrorSiteWiring = 0x01;
	public static final int kGeneralErrorEEPROM = 0x02;
	public static final int kGeneralErrorADConverter = 0x04;
	public static final int kGeneralErrorLogicPowerSupply = 0x08;
	public static final int kGeneralErrorInternalCommunication = 0x10;
	/**
	 * Bits 0 to 5 carry a progress state, bits 6 to 8 are named by origin, and higher bits are
	 * named by reason. Pending has no ...Bit constant.
	 */
	public static final int kMLIndexPending = 0x01;
	public static final int kMLIndexInProgress = 0x02;
	/**
	 * 1 << 1 = 0x02, matching kMLIndexInProgress. The Passed to Aborted pairs follow the same
	 * rule.
	 */
	public static final int kMLIndexInProgressBit = 1;
	public static final int kMLIndexPassed = 0x04;
	public static final int kMLIndexPassedBit = 2;
	public static final int kMLIndexFailed = 0x08;
	public static final int kMLIndexFailedBit = 3;
	public static final int kMLIndexRefused = 0x10;
	public static final int kMLIndexRefusedBit = 4;
	public static final int kMLIndexAborted = 0x20;
	public static final int kMLIndexAbortedBit = 5;
	public static final int kMLIndexProtocol = 0x40;
	public static final int kMLIndexLocalUI = 0x80;
	public static final int kMLIndexInternal = 0x100;
	public static final int kMLIndexInvalidState = 0x200;
	public static final int kMLIndexInternalFault = 0x400;
	public static final int kMLIndexStateOfChargeNotAcceptable = 0x800;
	public static final int kMLIndexLoadChange = 0x1000;
	public static final int kMLIndexACInputNotAcceptable = 0x2000;
	public static final int kMLIndexLoadTooLow = 0x4000;
	public static final int kMLIndexOverchargeInProgress = 0x8000;
	/**
	 * Each ...Bit here matches its mask; for example, kBatterySystemErrorCommunicationBit 9 gives
	 * 1 << 9 = 0x200.
	 */
	public static final int kBatterySystemErrorDisconnectedBit = 0;
	public static final int kBatterySystemErrorDisconnected = 0x01;
	public static final int kBatterySystemErrorOverVoltage = 0x02;
	public static final int kBatterySystemErrorNeedsReplacementBit = 2;
	public static final int kBatterySystemErrorNeedsReplacement = 0x04;
	public static final int kBatterySystemErrorOverTemperatureCritical = 0x08;
	public static final int kBatterySystemErrorCharger = 0x10;
	public static final int kBatterySystemErrorTemperatureSensor = 0x20;
	public static final int kBatterySystemErrorBusSoftStart = 0x40;
	public static final int kBatterySystemErrorOverTemperatureWarning = 0x80;
	public static final int kBatterySystemErrorGeneralError = 0x100;
	public static final int kBatterySystemErrorCommunicationBit = 9;
	public static final int kBatterySystemErrorCommunication = 0x200;
	/**
	 * Part of kBatterySystemErrorFrameBitmask, 0xFA8, along with the other frame-related bits.
	 */
	public static final int kBatterySystemErrorDisconnectedFrame = 0x400;
	public static final int kBatterySystemErrorFirmwareMismatch = 0x800;
	/**
	 * 0xFA8 = OverTemperatureCritical 0x08 | TemperatureSensor 0x20 | OverTemperatureWarning 0x80
	 * | GeneralError 0x100 | Communication 0x200 | DisconnectedFrame 0x400 | FirmwareMismatch
	 * 0x800.
	 */
	public static final int kBatterySystemErrorFrameBitmask = 0xFA8;
	/**
	 * Bits 6 to 9 have no constant between 0x20 and 0x400.
	 */
	public static final int kPowerSystemErrorOutputOverloadBit = 0;
	public static final int kPowerSystemErrorOutputOverload = 0x01;
	public static final int kPowerSystemErrorOutputShortCircuit = 0x02;
	public static final int kPowerSystemErrorOutputOverVoltage = 0x04;
	public static final int kPowerSystemErrorTransformerDCImbalance = 0x08;
	public static final int kPowerSystemErrorOverTemperatureBit = 4;
	public static final int kPowerSystemErrorOverTemperature = 0x10;
	public static final int kPowerSystemErrorbackFeedRelay = 0x20;
	public static final int kPowerSystemErrorFanBit = 10;
	public static final int kPowerSystemErrorFan = 0x400;
	/**
	 * Single bits, so an acknowledged state sets a separate flag, for example 0x02 | 0x08.
	 */
	public static final int kLifeTimeStatusOK = 0x01;
	public static final int kLifeTimeNearEnd = 0x02;
	public static final int kLifeTimeExceeded = 0x04;
	public static final int kLifeTimeNearEndAck = 0x08;
	public static final int kLifeTimeExceededAck = 0x10;
	/**
	 * Single-bit flags, so a module status value can have several of them set at once.
	 */
	public static final int kBatteryModuleStatusPresent = 0x01;
	public static final int kBatteryModuleStatusRequired = 0x02;
	public static final int kBatteryModuleStatusFaulted = 0x04;
	public static final int kBatteryModuleStatusDataValid = 0x08;
	public static final int kBatteryModuleStatusAvailable = 0x10;
	public static final int kBatteryModuleStatusValidationFailure = 0x20;

	//comms types
	public static final int kUnknownCommsType = 0;
	public static final int kSerialCommsType = 1;
	public static final int kTCPIPCommsType = 2;
	public static final int kUSBCommsType = 3;
	public static final int kSerialContactClosureCommsType = 4;

	//comms status
	public static final int kEstablishedCommsStatus = 1;
	public static final int kNotEstablishedCommsStatus = 2;
}
